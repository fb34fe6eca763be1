#!/usr/bin/env bash
# Encrypts the bundled app definition tools/config/control.json into src/main/assets/config/control.bin, the form
# utils.Encryptor.DecryptConfig reads: AES-128/CBC/PKCS5 with the app's key and iv, raw cipher text.
set -euo pipefail
cd "$(dirname "$0")/../.."
mkdir -p src/main/assets/config
openssl enc -aes-128-cbc -K 536e61707069692d4170704b65793136 -iv 536e61707069692d496e697456656331 \
  -in tools/config/control.json -out src/main/assets/config/control.bin
