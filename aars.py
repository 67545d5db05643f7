"""Puts the AARs that Maven copied to TARGET/aar on the classpath, as Android's build would.

Each AAR's classes.jar is unpacked into TARGET/classes (an AAR the app ships) or TARGET/test-classes
(one only the tests use), and each library gets its R class from its R.txt, whose ids are all 0x0:
every (type, name) is given one id 0x7fTTNNNN shared by all libraries; styleable indexes are kept.
"""
import io, os, re, subprocess, sys, zipfile

target = sys.argv[1]
main = set(os.listdir(os.path.join(target, "aar", "main")))
ids, classes = {}, {}
for name in sorted(os.listdir(os.path.join(target, "aar", "test"))):
    out = os.path.join(target, "classes" if name in main else "test-classes")
    with zipfile.ZipFile(os.path.join(target, "aar", "test", name)) as aar:
        names = aar.namelist()
        if "classes.jar" in names:
            zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))).extractall(out)
        if "R.txt" not in names:
            continue
        package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
        lines = classes.setdefault(package, (out, {}))[1]
        for line in aar.read("R.txt").decode().splitlines():
            kind, rtype, rname, value = line.split(" ", 3)
            if kind == "int[]":
                value = "{" + ",".join("0" for v in value.strip("{} ").split(",") if v.strip()) + "}"
            elif rtype != "styleable":
                types = ids.setdefault(rtype, {"#": len(ids) + 1})
                value = hex(types.setdefault(rname, 0x7f000000 | types["#"] << 16 | len(types)))
            lines.setdefault(rtype, {})[rname] = "public static final %s %s = %s;" % (kind, rname, value)

sources = {}
for package, (out, types) in classes.items():
    folder = os.path.join(target, "r", package.replace(".", "/"))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as r:
        r.write("package %s;\npublic final class R {\n" % package)
        for rtype, fields in types.items():
            r.write("public static final class %s {\n%s\n}\n" % (rtype, "\n".join(fields.values())))
        r.write("}\n")
    sources.setdefault(out, []).append(os.path.join(folder, "R.java"))
for out, files in sources.items():
    subprocess.run(["javac", "-nowarn", "-d", out, *files], check=True)
