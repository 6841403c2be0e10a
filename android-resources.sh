#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar onto the class paths, then makes R, the resource apk and Robolectric's
# test_config.properties with Debian's aapt.
set -euo pipefail
framework_res=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for scope in main test; do
  out=$PWD/$t/classes
  [ $scope = test ] && out=$PWD/$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$scope-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$out" && jar xf "$OLDPWD/$j"); fi
    done
  done
done
res=()
for d in $t/aar/main-unpacked/*/res; do
  [ -d "$d" ] && res+=(-S "$d")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res[@]}" -A src/main/assets -J $t/generated-sources/r -F $t/gamefolder-resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:pl.droidsonroids.gif
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velnero.gamefolder\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/gamefolder-resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
