# Called by the antrun plugin with every AAR that Maven resolved: unpacks each under target/aar, puts
# its classes in target/classes and makes R for the app and each AAR's package with Debian's aapt.
set -e
mkdir -p target/aar target/classes target/r
res= packages=
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
# aapt v1 takes no <id name=".."/> in values.
sed -i 's/<id name=/<item type="id" name=/g' target/aar/*/res/values*/*.xml 2>/dev/null || true
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r --extra-packages "${packages#:}" -F target/app.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
