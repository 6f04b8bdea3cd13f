#!/usr/bin/env bash
# Stand-in for the practice's printer (stub): Debian's CUPS with the cups-pdf driver, a real printer
# named PDF that writes every job as a PDF file, for the user who printed into ~/PDF
# (root: /root/PDF; unknown users: /var/spool/cups-pdf/ANONYMOUS). MailDialog.print prints
# through Java's print service, which finds CUPS and hands the job to lpr. Needs root.
set -euo pipefail
if [ ! -e /usr/lib/cups/backend/cups-pdf ] || ! command -v lpr >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y cups cups-bsd printer-driver-cups-pdf
fi
pgrep -x cupsd >/dev/null || cupsd
sleep 1
lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
lpstat -d -v
