#!/usr/bin/env python3
"""Build step that Maven runs in generate-sources, after copying the AARs to target/aar.

Puts the AARs' classes on the class paths (main ones into target/classes, test-only ones into
target/test-classes), makes the resource table and the libraries' R classes with Debian's aapt,
and writes the file through which Robolectric finds the manifest, resources and assets."""
import glob
import os
import re
import shutil
import subprocess
import zipfile

TARGET = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
CAPACITOR = "node_modules/@capacitor/android/capacitor/src/main"


def unpack(aar, classes):
    folder = os.path.join(TARGET, "aar", "unpacked", os.path.basename(aar)[:-4])
    shutil.rmtree(folder, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(folder)
    for jar in glob.glob(os.path.join(folder, "classes.jar")) + glob.glob(os.path.join(folder, "libs", "*.jar")):
        zipfile.ZipFile(jar).extractall(classes)
    # aapt v1 knows neither the short <id/> form nor API 31's android:lStar attribute.
    for values in glob.glob(os.path.join(folder, "res", "values*", "*.xml")):
        with open(values, encoding="utf-8") as source:
            text = source.read()
        patched = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        patched = patched.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if patched != text:
            with open(values, "w", encoding="utf-8") as target:
                target.write(patched)
    return folder


def main():
    packages, resources = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar"))):
        folder = unpack(aar, os.path.join(TARGET, "classes"))
        with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as manifest:
            packages.append(re.search(r'package="([^"]+)"', manifest.read()).group(1))
        if os.path.isdir(os.path.join(folder, "res")):
            resources += ["-S", os.path.join(folder, "res")]
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar"))):
        unpack(aar, os.path.join(TARGET, "test-classes"))

    assets = os.path.join(TARGET, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(CAPACITOR, "assets"), assets)
    shutil.copytree("src/main/assets", assets, dirs_exist_ok=True)

    # The API 29 framework that aapt links against has no "microphone" service type (API 30), so
    # aapt gets a copy without it; Robolectric reads the manifest itself.
    manifest = os.path.join(TARGET, "AndroidManifest.xml")
    with open("src/main/AndroidManifest.xml", encoding="utf-8") as source, open(manifest, "w", encoding="utf-8") as target:
        target.write(source.read().replace("mediaPlayback|microphone", "mediaPlayback"))

    generated = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(generated, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    # The first -S wins, so the app's themes override Capacitor's. --custom-package keeps aapt from
    # writing an R for com.zalvoto.app: src/main/java holds the app's R.
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", manifest, "-I", FRAMEWORK,
                    "-S", "src/main/res", "-S", os.path.join(CAPACITOR, "res")] + resources +
                   ["-A", assets, "-J", generated, "--custom-package", "com.getcapacitor.android",
                    "--extra-packages", ":".join(sorted(set(packages))), "-F", apk], check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as properties:
        properties.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        properties.write("android_merged_assets=%s\n" % assets)
        properties.write("android_resource_apk=%s\n" % apk)
        properties.write("android_custom_package=com.zalvoto.app\n")


if __name__ == "__main__":
    main()
