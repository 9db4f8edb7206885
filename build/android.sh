#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/android-libs (AARs and the
# pull-to-refresh apklib), puts each AAR's classes on the class path (target/classes), and runs
# aapt once over the app's and the libraries' resources: R classes for every package and the
# resource archive that Robolectric loads.
set -euo pipefail
libs=target/android-libs
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res)
packages=de.obvitix.cubeware
for archive in "$libs"/*.aar "$libs"/*.apklib; do
  [ -e "$archive" ] || continue
  name=$(basename "$archive"); name=${name%.*}
  case "$archive" in *.apklib) name=pulltorefresh ;; esac
  dir="$libs/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$archive" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" '*.class' -d target/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    packages="$packages:$package"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J target/generated-sources/r -F target/resources.ap_
