#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, on the stand-in phone stubs/phone.xml.
# Builds target/vallevel.jar first when it is missing or older than the sources.
# With no DISPLAY it runs under xvfb-run (Debian package xvfb) and prints the display it uses.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
jar=target/vallevel.jar
jad=target/vallevel.jad

if [ ! -f "$jar" ] || [ ! -f "$jad" ] || [ -n "$(find pom.xml src tools -newer "$jar" -print -quit 2>/dev/null)" ]; then
  mvn -B -q -DskipTests package
fi

# The emulator's class path: microemu-javase-swing and what it needs (test scope holds them all).
cpfile=target/emulator.classpath
if [ ! -s "$cpfile" ] || [ pom.xml -nt "$cpfile" ]; then
  mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cpfile"
fi

# The project folder is on the class path so that the device option can name stubs/phone.xml.
# The MIDlet class is given with the built .jad as its application properties; --quit closes
# the emulator when the game exits.
cmd=(java -cp "$(cat "$cpfile"):$root:$root/$jar" org.microemu.app.Main
  --device stubs/phone.xml --quit vallevel.Framework --propertiesjad "$root/$jad")

if [ -n "${DISPLAY:-}" ]; then
  exec "${cmd[@]}"
fi
if ! command -v xvfb-run >/dev/null; then
  if [ "$(id -u)" = 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb xauth >/dev/null
  else
    echo "run.sh: no DISPLAY and no xvfb-run; install it with: sudo apt-get install xvfb" >&2
    exit 1
  fi
fi
exec xvfb-run -a -s "-screen 0 480x640x24" \
  sh -c 'echo "run.sh: on virtual display DISPLAY=$DISPLAY XAUTHORITY=$XAUTHORITY" >&2; exec "$@"' \
  sh "${cmd[@]}"
