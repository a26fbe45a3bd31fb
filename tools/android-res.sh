#!/bin/bash
# Android resources for a Maven-only build (no Gradle, no Android SDK), run in generate-sources.
#   args: aar-list manifest app-res-dir target-dir framework-res.apk [android-all.jar]
#  1. unpack every AAR from `dependency:list` into target/aars/<group>.<artifact>/
#  2. unzip its classes.jar (+ libs/*.jar) into target/classes -> on compile and test class paths
#  3. rewrite aapt2-only syntax in the AAR res so Debian's aapt v1 accepts it
#  4. one aapt call: app res + all AAR res -> R.java for the app and every library package
#     (same ids everywhere) + target/resources.ap_ (resources.arsc + binary manifest) for Robolectric
set -euo pipefail
LIST=$1 MANIFEST=$2 APPRES=$3 TARGET=$4 FRAMEWORK=$5 ANDROID_ALL=${6:-}
AARS=$TARGET/aars GEN=$TARGET/generated-sources/aapt CLASSES=$TARGET/classes
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS" "$GEN" "$CLASSES"

resdirs=(-S "$APPRES") pkgs=()
# lines: "   group:artifact:aar:version:scope:/path/file.aar", tree order (dependents before deps)
while IFS=: read -r g a t v s path; do
  [ "$t" = aar ] || continue
  d=$AARS/$g.$a; mkdir -p "$d"; unzip -qq -o "$path" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$CLASSES"; fi
  done
  if [ -d "$d/res" ]; then
    # resources for API 30+ can't be compiled against API-29 framework-res: drop those variants
    rm -rf "$d"/res/*-v[3-9][0-9]
    # aapt2-only syntax -> aapt v1: <id name=../>; format= on android: attrs of a styleable;
    # <dimen>30%</dimen> (fraction); forward @id/ references in layouts
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \) \
      -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S "$d/res")
  fi
  # a library whose code uses R (non-empty R.txt) needs an R class in its own package
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < <(sed -e 's/^[[:space:]]*//' -e 's/ -- .*//' "$LIST" | grep -E '^[^ ]+:aar:')
# a module descriptor in target/classes would turn on the module path in javac/surefire
rm -rf "$CLASSES/module-info.class" "$CLASSES/META-INF/versions" "$CLASSES/META-INF/MANIFEST.MF"

# framework-res.apk is API 29; core >= 1.7 declares android:lStar (API 31) in a styleable.
# Give aapt a second tiny "android" package (id 0x01) declaring every android.R.attr newer
# than API 29 at its real id, read from android-all (ids of public attrs never change).
includes=(-I "$FRAMEWORK")
if [ -n "$ANDROID_ALL" ]; then
  EXT=$TARGET/android-ext; rm -rf "$EXT"; mkdir -p "$EXT/res/values"
  (cd "$EXT" && unzip -qq -o "$ANDROID_ALL" 'android/R$attr.class')
  { echo '<resources>'
    javap -constants -cp "$EXT" 'android.R$attr' \
      | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
      | while read -r name id; do
          if [ "$id" -gt $((0x01010606)) ]; then   # 0x01010606: last public attr of API 29
            printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$name" "$id"
          fi
        done
    echo '</resources>'; } > "$EXT/res/values/public.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$EXT/AndroidManifest.xml"
  aapt package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$EXT/android-ext.apk"
  includes+=(-I "$EXT/android-ext.apk")
fi

assets=(); ASSETS=$(dirname "$APPRES")/assets   # src/main/assets goes into the .ap_ too
if [ -d "$ASSETS" ]; then assets=(-A "$ASSETS"); fi

echo "aapt: $(( ${#resdirs[@]} / 2 )) res dirs, R classes for ${#pkgs[@]} library packages"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${includes[@]}" "${resdirs[@]}" ${assets[@]+"${assets[@]}"} \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" -F "$TARGET/resources.ap_" \
  2>&1 | { grep -v '^ResourceType W' || true; }   # harmless ResTable warnings about android-ext
