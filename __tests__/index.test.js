import React from 'react';
import {AppRegistry} from 'react-native';
import renderer, {act} from 'react-test-renderer';

test('index.js registers RenrivexPortal, which renders its name', () => {
  const register = jest.spyOn(AppRegistry, 'registerComponent');
  require('../index');
  expect(AppRegistry.getAppKeys()).toContain('RenrivexPortal');

  const [name, provider] = register.mock.calls[0];
  expect(name).toBe('RenrivexPortal');
  const Portal = provider();
  let tree;
  act(() => {
    tree = renderer.create(<Portal />);
  });
  expect(tree.root.findByType('Text').props.children).toBe('Renrivex Portal');
});
