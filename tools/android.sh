#!/bin/sh
# Run by Maven in generate-sources: unpacks the AAR dependencies (Maven puts none on a classpath)
# into target/classes (test-only ones into target/test-classes), and generates R with Debian's
# aapt from src/main/res and each AAR's res/, into target/generated-sources/r and target/daysy.ap_.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=""
packages=""
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar-$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    # Runtime AARs show up again in the test copy: they are unpacked once, for main.
    [ $scope = test ] && [ -e "$t/aar-main/$(basename "$aar")" ] && continue
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    if [ -d "$dir/res" ]; then
      res="$res -S $dir/res"
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
  done
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -F $t/daysy.ap_ \
  --extra-packages "${packages#:}"
