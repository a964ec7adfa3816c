#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that the build copied to target/aar, puts their
# classes into target/classes, and has Debian's aapt make R (for the app and every AAR package) and
# the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() packages=()
for lib in $t/aar/*.aar $t/aar/*.jar; do
  case $lib in
    *.jar) unzip -qo "$lib" -d $t/classes; continue ;;
  esac
  dir=${lib%.aar}
  rm -rf "$dir"
  unzip -qo "$lib" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] || continue
  # aapt 1 refuses forward @id/ references in layouts and a format on android: attributes.
  find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
