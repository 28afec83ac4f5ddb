#!/bin/sh
# Runs in Maven's generate-sources phase (exec-maven-plugin), from the project root.
#  - AARs copied by maven-dependency-plugin to target/aar/main/<groupId>.<artifactId>.aar (compile/runtime scope)
#    and target/aar/test/<groupId>.<artifactId>.aar (test scope)
#    get their classes.jar (and libs/*.jar) extracted into target/classes resp. target/test-classes,
#    so javac, surefire and exec:exec see them like any other class.
#  - aapt (Debian package 'aapt') compiles src/main/res + the AARs' res/ against Debian's framework-res.apk:
#    R.java for the app package and (with --extra-packages) for each AAR's package, plus the resource apk
#    target/resources.ap_ that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -eu
FW=/usr/share/android-framework-res/framework-res.apk
T=target
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  echo "android-gen: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes"

# unzip every copied AAR next to itself: target/aar/main/foo.aar -> target/aar/main/foo/
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}" && mkdir -p "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
done

extract_classes() { # $1 = unpacked aar dir, $2 = destination class dir
  rm -rf "$1/classes"
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$1/classes"
  done
  [ -d "$1/classes" ] || return 0
  rm -rf "$1/classes/META-INF"
  cp -R "$1/classes/." "$2/"
}

set -- # collect -S args and extra packages for AARs with resources
EXTRA=""
for d in "$T"/aar/main/*/; do
  [ -d "$d" ] || continue
  d=${d%/}
  extract_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    set -- "$@" -S "$d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    EXTRA="$EXTRA${EXTRA:+:}$pkg"
  fi
done
for d in "$T"/aar/test/*/; do
  [ -d "$d" ] || continue
  extract_classes "${d%/}" "$T/test-classes"
done

ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "$@" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  $ASSETS \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
