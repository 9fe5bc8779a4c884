#!/usr/bin/env bash
# Puts the classes of every AAR dependency into target/classes and links the app's resources
# with theirs through aapt into target/resources.ap_, generating the libraries' R classes.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads neither the API 31 attribute android:lStar nor <id name=.../> tags.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res is API 29: the manifest's API 31 and 33 attributes are left out of aapt's
# copy only (Robolectric reads src/main/AndroidManifest.xml itself).
mkdir -p "$T/aapt"
sed -e '/android:dataExtractionRules=/d' -e '/android:enableOnBackInvokedCallback=/d' \
  src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m -J "$T/generated-sources/r" --auto-add-overlay --extra-packages "$extra" \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# The app's own R.java is in src/main/java; res/values/public.xml pins its ids.
rm -f "$T/generated-sources/r/app/dranonix/control/R.java"
