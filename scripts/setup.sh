#!/usr/bin/env bash
# Installs what the build needs and a new machine lacks: Debian's aapt and framework-res.apk,
# and Cordova's framework sources (npm package cordova-android, see package.json).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
[ -d node_modules/cordova-android/framework/src ] || npm ci --no-audit --no-fund
