#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class path and builds the resources with Debian's aapt:
# unpacks each AAR's classes into target/classes (main) or target/test-classes (test-only),
# then generates every library package's R class and the resources apk that Robolectric loads.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$target/.." && pwd)
work=$target/aar/unpacked
if [ ! -f "$work/.done" ]; then
  rm -rf "$work"; mkdir -p "$work" "$target/classes" "$target/test-classes"
  for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar); dir=$work/$name
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    if [ -f "$target/aar/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # aapt v1 reads neither <id name=".."/> in values nor android:lStar (framework-res is API 29)
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  done
  touch "$work/.done"
fi
res=(-S "$base/src/main/res"); pkgs=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$target/assets"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The app keeps its own R (src/main/java/com/obvetor/erp/R.java), whose ids res/values/public.xml pins.
rm -f "$gen/com/obvetor/erp/R.java"
