#!/bin/bash
# Android's part of the build, run by Maven (exec-maven-plugin) from the project folder after the AARs are copied:
# unpacks them, puts every AAR's classes on the class path (unzipped into target/classes), runs Debian's aapt over the app's
# res/ and assets/ and every AAR's res/ (R.java with final ids, and the resources .ap_ holding the assets), and
# writes the test_config.properties through which Robolectric finds the manifest and the .ap_.
set -e
top=$(pwd); out=$top/target; aars=$out/aars
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
for aar in $(find "$aars" -name '*.aar'); do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
res=(); pkgs=()
for dir in $(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort); do
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"
# The app's Manifest class is kept in src/main/java; the one aapt writes for the manifest's <permission> would clash with it.
rm -f "$out/generated-sources/r/message/os11/phone8/free/Manifest.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=message.os11.phone8.free
PROPS
