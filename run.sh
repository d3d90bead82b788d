#!/bin/bash
# ./run.sh        build the CGA rule editor bundle and start it in the Eclipse IDE workbench (Xvfb when DISPLAY is unset)
# ./run.sh test   build, then run the tests inside the same workbench; prints "N passed, N failed", exits non-zero on a failure
set -euo pipefail
cd "$(dirname "$0")"
MODE=${1:-start}
T=target/wb
mvn -B -q package -DskipTests
if [ ! -f $T/plugins/.done ]; then   # the workbench's bundles from Maven Central, plain jars wrapped as bundles
  rm -rf $T/plugins; mkdir -p $T
  mvn -B -q dependency:copy-dependencies -DoutputDirectory=$T/plugins
  mvn -B -q dependency:copy -Dartifact=biz.aQute.bnd:biz.aQute.bnd:6.4.0 -DoutputDirectory=$T/tools
  for j in $T/plugins/*.jar; do
    [ "$(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | grep -c '^Bundle-SymbolicName')" != 0 ] && [[ $j != *commons-jxpath* ]] && continue
    f=$(basename "$j" .jar); art=${f%-*}; ver=${f##*-}
    [ "$(unzip -Z1 "$j" | grep -c '\.class$')" != 0 ] || { rm "$j"; continue; }
    case $art in
      batik-*) bsn=org.apache.batik.${art#batik-};; xmlgraphics-commons) bsn=org.apache.xmlgraphics;;
      xml-apis-ext) bsn=org.w3c.dom.svg;; commons-*) bsn=org.apache.${art/-/.};; *) bsn=$art;; esac
    ov=$(echo "$ver" | awk -F. '{printf "%d.%d.%d", $1, $2, $3}')
    exp="*;version=$ov"; imp="*;resolution:=optional"
    [ "$art" = xml-apis-ext ] && exp="!org.w3c.css.sac*,*;version=$ov"
    [ "$art" = commons-jxpath ] && imp="javax.servlet*;org.apache.commons.beanutils*;org.jdom*;resolution:=optional,*"
    printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: %s\nImport-Package: %s\n-nouses: true\n-noextraheaders: true\n' \
      "$bsn" "$ov" "$exp" "$imp" > $T/wrap.bnd
    java -jar $T/tools/biz.aQute.bnd-6.4.0.jar wrap -f -b "$bsn" -v "$ov" -p $T/wrap.bnd -o "$j.new" "$j" >/dev/null && mv "$j.new" "$j"
  done
  touch $T/plugins/.done
fi
B=$(ls target/com.talmetra.lang.cga.editor-*.jar)
BUNDLES="$PWD/$B"
if [ "$MODE" = test ]; then   # the tests: a fragment of our bundle whose startup hook runs them
  rm -rf target/fragment; mkdir -p target/fragment
  cp -r target/test-classes/. src/test/fragment/. target/fragment/
  jar cfm target/com.talmetra.lang.cga.editor.tests.jar target/fragment/META-INF/MANIFEST.MF -C target/fragment .
  BUNDLES="$BUNDLES $PWD/target/com.talmetra.lang.cga.editor.tests.jar"
fi
mkdir -p $T/configuration
{ printf 'osgi.bundles='
  for j in $T/plugins/*.jar $BUNDLES; do
    n=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
    case $n in org.eclipse.osgi|org.eclipse.equinox.launcher) continue;;
      org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) s=@2:start;;
      org.eclipse.core.runtime) s=@start;; *) s=;; esac
    printf 'reference:file:%s%s,' "$(realpath "$j")" "$s"
  done
  printf '\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n'
} > $T/configuration/config.ini
if [ -z "${DISPLAY:-}" ]; then   # our own Xvfb on :99, unless one runs there already
  pid=$(tr -d ' ' < /tmp/.X99-lock 2>/dev/null || true)
  if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
    rm -f /tmp/.X99-lock /tmp/.X11-unix/X99
    Xvfb :99 -screen 0 1280x900x24 -nolisten tcp >$T/xvfb.log 2>&1 &
    for i in $(seq 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
  fi
  export DISPLAY=:99
fi
export SWT_GTK3=1 NO_AT_BRIDGE=1
WS=target/workspace; [ "$MODE" = test ] && { WS=target/test-workspace; rm -rf $WS; }
exec java -Xmx1g -jar $T/plugins/org.eclipse.osgi-*.jar -configuration "$PWD/$T/configuration" -data "$PWD/$WS" -consoleLog -clean
