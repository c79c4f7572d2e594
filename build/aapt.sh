#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aarfiles, puts their classes on the class path,
# and has aapt build the libraries' R classes and the resource apk that Robolectric loads.
# Usage: bash build/aapt.sh <framework-res.apk>
set -euo pipefail
FRAMEWORK="$1"
T=target
GEN=$T/generated-sources/aapt
rm -rf $T/aar $T/libres "$GEN"
mkdir -p $T/aar $T/libres $T/classes $T/test-classes "$GEN"
RES_ARGS=()
PKGS=()
for aar in $T/aarfiles/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  # Test-only libraries (androidx.test monitor) go on the test class path alone.
  case $name in monitor|espresso-idling-resource) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" $T/libres/$name
    # android:lStar (API 31) is unknown to the framework apk aapt reads: drop it; old aapt
    # reads ids only as <item type="id">.
    find $T/libres/$name -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' \
      -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    RES_ARGS+=(-S $T/libres/$name)
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$GEN" --custom-package com.alvito.fee \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
# The app's R is the committed R.java; aapt's copy is not compiled.
rm -f "$GEN/com/alvito/fee/R.java"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.alvito.fee
PROPS
