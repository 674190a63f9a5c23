#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar (their jars onto the class
# paths, their res/ for aapt) and makes the R classes and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# $1: main or test; $2: the class folder that gets the AARs' classes
unpack() {
  mkdir -p "$2"
  for aar in "$T/aar/$1"/*.aar; do
    [ -f "$aar" ] || continue
    # the test scope repeats the main AARs: only test-only ones go to the test classes
    [ "$1" = test ] && [ -f "$T/aar/main/$(basename "$aar")" ] && continue
    d="$T/aar/x/$(basename "$aar" .aar)"
    [ -f "$d/.done" ] && continue
    rm -rf "$d" && mkdir -p "$d/classes"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$d/classes"
    done
    # two AARs may ship the same META-INF/<x>.kotlin_module: give each its own name
    for m in "$d"/classes/META-INF/*.kotlin_module; do
      [ -f "$m" ] && mv "$m" "$d/classes/META-INF/$(basename "$d")-$(basename "$m")"
    done
    cp -r "$d/classes/." "$2/"
    if [ -d "$d/res" ]; then
      # aapt2-only forms that Debian's aapt rejects
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    fi
    # the library needs its own R only when its classes refer to it
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -f "$d/classes.jar" ] && [ "$(unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
      echo "$pkg" > "$d/.rpackage"
    fi
    touch "$d/.done"
  done
}

unpack main "$T/classes"
unpack test "$T/test-classes"

res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/main/*.aar; do
  d="$T/aar/x/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/.rpackage" ] && pkgs+=("$(cat "$d/.rpackage")")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
