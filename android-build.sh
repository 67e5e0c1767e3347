#!/bin/bash
# The build steps Maven has no plugin for, run by pom.xml in generate-sources:
# unpacks the AARs' classes, links the app's and the libraries' resources with aapt2
# (keeping R.java's ids), generates the library R classes and writes the test config
# through which Robolectric finds the manifest and the resource apk.
# Usage: android-build.sh BUILD_DIR ANDROID_ALL_JAR   (run from the project root)
set -euo pipefail
T=$1
ANDROID_ALL=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
W=$T/android
mkdir -p $W/aar $W/flat $T/classes $T/test-classes/com/android/tools

# 1. Each AAR is unpacked once; its classes go to target/classes (main) or target/test-classes (test only).
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$W/aar/$name
  [ -d "$dir" ] && continue
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  true
done

# 2. Framework attributes newer than framework-res.apk (Android 10), as a tiny "android" package.
if [ ! -f $W/extra-attrs.apk ]; then
  mkdir -p $W/extra/res/values
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' |
    sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' |
    while read -r n id; do
      [ "$id" -gt $((0x01010606)) ] && printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"
    done > $W/extra/attrs.part || true
  { echo '<resources>'; cat $W/extra/attrs.part; echo '</resources>'; } > $W/extra/res/values/attrs.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $W/extra/AndroidManifest.xml
  aapt2 compile --dir $W/extra/res -o $W/extra/res.zip
  aapt2 link --manifest $W/extra/AndroidManifest.xml -o $W/extra-attrs.apk $W/extra/res.zip
fi

# 3. Compile every library's and the app's resources; the library packages get R classes.
packages=()
overlays=()
for dir in $W/aar/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $W/flat/$name.zip ] || aapt2 compile --dir "$dir/res" -o $W/flat/$name.zip
    overlays+=(-R $W/flat/$name.zip)
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $W/flat/app.zip

# 4. The linked manifest: the app's, with the test libraries' activities (createComposeRule's host).
activities=$(cat $W/aar/*/AndroidManifest.xml | tr '\n' ' ' | grep -o '<activity [^>]*/>' || true)
awk -v acts="$activities" '/<\/application>/ { print "        " acts } { print }' src/main/AndroidManifest.xml > $W/AndroidManifest.xml

# 5. R.java's ids stay as written: they become aapt2's stable ids.
awk '/static final class/ { type = $5 } /public static int/ { n = $4; if (type == "style") gsub("_", ".", n); sub(";", "", $6); print "com.daltelix.app:" type "/" n " = " $6 }' \
  src/main/java/com/daltelix/app/R.java > $W/stable-ids.txt
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 link -o $T/resources.apk -I $FRAMEWORK -I $W/extra-attrs.apk \
  --manifest $W/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" $W/flat/app.zip \
  --stable-ids $W/stable-ids.txt --emit-ids $W/emitted-ids.txt \
  --java $T/generated-sources/r --custom-package com.daltelix.app \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --non-final-ids
rm -f $T/generated-sources/r/com/daltelix/app/R.java
while read -r line; do
  grep -qxF "$line" $W/emitted-ids.txt || { echo "aapt2 did not keep R.java's id: $line" >&2; exit 1; }
done < $W/stable-ids.txt

# 6. Where Robolectric finds the manifest and the resources.
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$W/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.daltelix.app
PROPS
