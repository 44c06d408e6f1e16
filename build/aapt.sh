#!/usr/bin/env bash
# Unpacks the library AARs (classes onto the class path, res for aapt), then has Debian's aapt v1
# link the app's resources: R.java for the app and each library package, and the resource apk
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
pkgs=(); resdirs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$d/res" ]; then
      # aapt v1 reads none of these aapt2 forms.
      find "$d/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr name="android:lStar"\s*\/>//g;
        s{(<attr\b[^>]*>)}{ my $t=$1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t }ge' {} +
      find "$d/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
  fi
  # An R for each library package whose classes read it.
  p=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  [ -f "$d/classes.jar" ] && [ "$(unzip -p "$d/classes.jar" | grep -ac "${p//.//}/R\\$")" != 0 ] && pkgs+=("$p")
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I $FW --extra-packages "$extra" -J $T/generated-sources/r -F $T/partner.ap_
# core's classes read ColorStateListItem_android_lStar, an attribute aapt v1 cannot know: give it lStar's index.
find $T/generated-sources/r -name R.java | while read -r f; do
  v=$(grep -o 'ColorStateListItem_lStar *= *[0-9]*' "$f" | grep -o '[0-9]*$' || true)
  [ -n "$v" ] && ! grep -q ColorStateListItem_android_lStar "$f" && \
    perl -pi -e "s/(public static final int ColorStateListItem_lStar *= *$v;)/\$1\n        public static final int ColorStateListItem_android_lStar = $v;/" "$f"
done
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes $(find $T/generated-sources/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/partner.ap_
android_custom_package=com.taldatix.partner
P
