import React from 'react';
import {AppRegistry, Text} from 'react-native';

// MainActivity opens this component by name.
function RenrivexPortal() {
  return <Text>Renrivex Portal</Text>;
}

AppRegistry.registerComponent('RenrivexPortal', () => RenrivexPortal);
