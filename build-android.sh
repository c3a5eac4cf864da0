#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support AARs onto the class path, makes R for the
# app and for each support package with resources, and the resource apk that Robolectric reads.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
link=(aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw")
for p in com.norvitro.micfiplusv android.support.v7.appcompat android.support.compat android.support.coordinatorlayout; do
  mkdir -p "$t/generated-sources/r/$p"
  "${link[@]}" -m --custom-package "$p" -J "$t/generated-sources/r/$p"
done
"${link[@]}" -F "$t/app.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.norvitro.micfiplusv
PROPS
