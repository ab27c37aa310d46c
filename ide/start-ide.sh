#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with the built plug-in and the CDT stand-in, on the workspace folder given.
#   ide/start-ide.sh WORKSPACE [more plug-in jars or folders ...]
# Run the README's build command first. The Eclipse bundles are the ones platform.target lists (the build's list),
# fetched once from Maven Central into $IDE_HOME (default ~/.cache/dpct-ide). Without a DISPLAY it starts its own
# Xvfb. The stand-in tool install root in stubs/oneapi is made findable through ONEAPI_ROOT and DPCT_BUNDLE_ROOT
# unless they are set. Env: JAVA_HOME, VMARGS (extra JVM arguments), ARGS (extra program arguments).
set -euo pipefail
[ $# -ge 1 ] || { sed -n '2,7p' "$0"; exit 1; }
ROOT=$(cd "$(dirname "$0")/.." && pwd)
WS=$(mkdir -p "$1" && cd "$1" && pwd); shift
E=${IDE_HOME:-$HOME/.cache/dpct-ide}
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
ARCH=$(uname -m); [ "$ARCH" = aarch64 ] || ARCH=x86_64
export ONEAPI_ROOT=${ONEAPI_ROOT:-$ROOT/stubs/oneapi}
export DPCT_BUNDLE_ROOT=${DPCT_BUNDLE_ROOT:-$ROOT/stubs/oneapi/dpcpp-ct/2025.0}

mf() { unzip -p "$1" META-INF/MANIFEST.MF | tr -d '\r' | sed ':a;N;$!ba;s/\n //g' | sed -n "s/^$2: *\([^;]*\).*/\1/p"; }

wrap() { # plain jar -> OSGi bundle exporting all its packages (batik and xml-apis-ext carry no manifest)
  local pk m="$E/wrap.mf"
  pk=$(unzip -Z1 "$1" | grep -v -e '/$' -e '^META-INF/' | grep / | sed 's#/[^/]*$##' | sort -u | tr / . | sed "s/\$/;version=\"$3\"/" | paste -sd, -)
  { printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nDynamicImport-Package: *\n' "$2" "$3"
    echo "Export-Package: $pk" | fold -w 69 | sed '2,$s/^/ /'; } > "$m"
  cp "$1" "$E/plugins/$2_$3.jar"; jar --update --file "$E/plugins/$2_$3.jar" --manifest "$m"
}

fetch() { # every artifact of platform.target but the tests' and the other arch's, without transitive ones
  local deps
  deps=$(grep -o '<groupId>[^<]*</groupId><artifactId>[^<]*</artifactId><version>[^<]*</version>' "$ROOT/platform.target" \
    | grep -v -e junit -e opentest4j | grep -v -e "linux\.$([ $ARCH = x86_64 ] && echo aarch64 || echo x86_64)<" \
    | sed 's#$#<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>#; s#^#<dependency>#; s#$#</dependency>#' | tr -d '\n')
  rm -rf "$E" && mkdir -p "$E/jars" "$E/plugins"
  echo "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>dpct-ide</artifactId><version>1</version><packaging>pom</packaging><dependencies>$deps</dependencies></project>" > "$E/pom.xml"
  mvn -B -q -f "$E/pom.xml" dependency:copy-dependencies -DoutputDirectory="$E/jars"
  for j in "$E"/jars/*.jar; do
    case $(basename "$j") in
      batik-*|lucene-*) local n v; n=$(basename "$j" .jar); v=${n##*-}; n=${n%-*}; case $v in *.*.*) ;; *) v=$v.0;; esac
        wrap "$j" "org.apache.${n%%-*}.${n#*-}" "$v";;
      xml-apis-ext-*) wrap "$j" org.w3c.css.sac 1.3.4;;
      *) cp "$j" "$E/plugins/$(mf "$j" Bundle-SymbolicName)_$(mf "$j" Bundle-Version).jar";;
    esac
  done
  touch "$E/fetched"
}
[ -f "$E/fetched" ] && [ "$E/fetched" -nt "$ROOT/platform.target" ] || fetch

# config.ini: every bundle installed; the usual Eclipse set started early
list=""
for f in "$E"/plugins/*.jar "$ROOT"/target/com.intel.dpct-*-SNAPSHOT.jar "$ROOT"/stubs/org.eclipse.cdt.core/target/org.eclipse.cdt.core-*.jar "$@"; do
  [ -e "$f" ] || { echo "missing $f: run the README's build command first" >&2; exit 1; }
  f=$(readlink -f "$f"); sl=""
  case $(basename "$f") in
    org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue;;
    org.apache.felix.scr_*|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) sl=@2:start;;
    org.eclipse.core.runtime_*) sl=@4:start;;
  esac
  list+="${list:+,\\$'\n'  }reference:file:$f$sl"
done
mkdir -p "$E/configuration"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' "$list" > "$E/configuration/config.ini"

xpid=""
if [ -z "${DISPLAY:-}" ]; then
  d=77; while [ -e /tmp/.X$d-lock ]; do d=$((d + 1)); done
  Xvfb :$d -screen 0 1600x1000x24 -nolisten tcp >/dev/null 2>&1 & xpid=$!; export DISPLAY=:$d; sleep 1
  trap 'kill $xpid 2>/dev/null || true' EXIT
fi
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
"$JAVA" -Xmx1g ${VMARGS:-} -jar "$(ls "$E"/plugins/org.eclipse.equinox.launcher_*.jar)" -configuration "$E/configuration" \
  -data "$WS" -clean -consoleLog -nosplash ${ARGS:-}
