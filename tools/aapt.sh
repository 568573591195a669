#!/bin/sh
# Makes R.java for the app and the support libraries, and target/resources.ap_ for Robolectric.
set -e
# One run at a time: the unpacked libraries and R are shared.
[ -n "$AAPT_LOCKED" ] || AAPT_LOCKED=1 exec flock target.aapt.lock sh "$0" "$@"
T=target
LIB_RES=""
PKGS=""
mkdir -p $T/classes
for aar in $T/aar/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "$OLDPWD/$aar")
    if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "$OLDPWD/$d/classes.jar"); fi
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ]; then
    LIB_RES="$LIB_RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="${PKGS:+$PKGS:}$p"
  fi
done
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $LIB_RES $ASSETS \
  --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
