#!/usr/bin/env bash
# Does what an Android build does with the AARs that Maven copied into target/aar: their classes go
# on the class path, their resources and the app's are linked by aapt2 into target/resources.ap_,
# their R classes are compiled, and Robolectric is told where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/res $T/gen
mkdir -p $T/aar-x $T/res $T/gen $T/classes $T/test-classes/com/android/tools
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x=$T/aar-x/$name
  unzip -qo "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $T/classes
  # API 29's framework-res lacks attributes that these two use.
  rm -rf "$x/res/values-v31"
  [ -f "$x/res/values/values.xml" ] && sed -i '/android:lStar/d' "$x/res/values/values.xml"
  [ -d "$x/res" ] && aapt2 compile --dir "$x/res" -o $T/res/$name.zip
  if [ -s "$x/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
unzip -qo $T/test-aar/monitor-*.aar classes.jar -d $T/aar-x/monitor
unzip -qo $T/aar-x/monitor/classes.jar -d $T/test-classes
aapt2 compile --dir src/main/res -o $T/res/app.zip
libs=()
for z in $T/res/*.zip; do [ "$z" != $T/res/app.zip ] && libs+=(-R "$z"); done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.core | sort -u | paste -sd:)
aapt2 link --auto-add-overlay -I $FRAMEWORK --manifest src/main/AndroidManifest.xml "${libs[@]}" \
  -R $T/res/app.zip -A src/main/assets --java $T/gen --custom-package androidx.core \
  --extra-packages "$extra" -o $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
