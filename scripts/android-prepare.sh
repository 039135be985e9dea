#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the androidx AARs' classes on the class
# paths, fetches three.js (npm) into the assets, links the app's resources with the AARs' by
# Debian's aapt into target/arcade.ap_, compiles the library R classes, makes the catalog
# stand-in's certificate and writes Robolectric's test_config.properties.
set -euo pipefail
shopt -s nullglob
three_version=$1
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets/three" "$t/gen"

res_args=() packages=()
for scope in main test; do
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aar-$scope"/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      # aapt 1 reads no <id name="x"/>, which some AARs' values use.
      for values in "$dir"/res/values*/*.xml; do sed -i 's/<id name=/<item type="id" name=/g' "$values"; done
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done

if [ ! -f "$t/three/package/build/three.module.js" ]; then
  mkdir -p "$t/three"
  (cd "$t/three" && npm pack "three@$three_version" --silent >/dev/null && tar xzf "three-$three_version.tgz")
fi
cp -r src/main/assets/. "$t/assets/"
cp -r "$t/three/package/build" "$t/assets/three/"
mkdir -p "$t/assets/three/examples" && cp -r "$t/three/package/examples/jsm" "$t/assets/three/examples/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$t/arcade.ap_" -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is the hand-written one in src/main/java.
rm -f "$t/gen/com/syrenor/arcade/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)

if [ ! -f "$t/stubs.jks" ]; then
  keytool -genkeypair -keystore "$t/stubs.jks" -storepass changeit -keypass changeit -alias site \
    -keyalg RSA -validity 3650 -dname CN=catalog-site.example \
    -ext SAN=dns:catalog-site.example,dns:arcade-catalog.example >/dev/null 2>&1
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/arcade.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.syrenor.arcade
PROPS
