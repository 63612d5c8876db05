#!/usr/bin/env python3
"""Build step run by Maven before the compilers: Maven puts no AAR's classes on a class path, so this
unzips each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
target/test-classes), then links src/main/res with every AAR's res/ through Debian's aapt into
target/resources.ap_ and the R classes under target/generated-sources/aapt.

Arguments: the project folder, the main class path file, the test class path file (both written by
dependency:build-classpath with includeTypes=aar)."""
import io
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars(path):
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def unpack_classes(aar, out):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for jar in [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]:
            with zipfile.ZipFile(io.BytesIO(z.read(jar))) as classes:
                for entry in classes.infolist():
                    target = entry.filename
                    if entry.is_dir() or re.match(r"META-INF/.*\.(SF|RSA|DSA|MF)$", target):
                        continue
                    if target.startswith("META-INF/") and target.endswith(".kotlin_module"):
                        # one module file per AAR, so that none overwrites another
                        target = f"{target[:-len('.kotlin_module')]}-{name}.kotlin_module"
                    path = os.path.join(out, target)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(classes.read(entry))


def unpack_res(aar, out):
    """Copies the AAR's res/ into out/res with the two fixes Debian's aapt needs; returns its package."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for n in names:
            data = z.read(n)
            if n.endswith(".xml"):
                data = re.sub(rb"<id\s+name=", b'<item type="id" name=', data)
                data = re.sub(rb'\s+android:lStar="[^"]*"|<attr\s+name="android:lStar"\s*/>', b"", data)
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return package, bool(names)


def main():
    base, main_cp, test_cp = sys.argv[1:4]
    target = os.path.join(base, "target")
    main_aars = aars(main_cp)
    test_aars = [a for a in aars(test_cp) if a not in main_aars]
    stamp = os.path.join(target, "aar.stamp")
    inputs = "\n".join(main_aars + test_aars)
    if not (os.path.exists(stamp) and open(stamp).read() == inputs):
        for aar in main_aars:
            unpack_classes(aar, os.path.join(target, "classes"))
        for aar in test_aars:
            unpack_classes(aar, os.path.join(target, "test-classes"))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
               "-S", os.path.join(base, "src/main/res")]
    packages = []
    for aar in main_aars:
        out = os.path.join(target, "aar-res", os.path.basename(aar)[:-4])
        package, has_res = unpack_res(aar, out)
        if has_res:
            command += ["-S", os.path.join(out, "res")]
            packages.append(package)
    generated = os.path.join(target, "generated-sources", "aapt")
    os.makedirs(generated, exist_ok=True)
    command += ["--extra-packages", ":".join(sorted(set(packages))), "-J", generated,
                "--output-text-symbols", target, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(command, check=True)
    with open(stamp, "w") as f:
        f.write(inputs)


if __name__ == "__main__":
    main()
