<?xml version="1.0" encoding="UTF-8"?>
<response>
<global><date_format><de>dd.MM.yyyy</de><en>MM/dd/yyyy</en></date_format></global>
<magazines>
<magazine>
<content url="https://www.issues-host.example/packages/de-2026-11.zip" index_file="index.html" media_type="zip" version="1" size_in_mb="4" app_version="1.0" mandatory="false"/>
<cover url="https://www.issues-host.example/covers/de-2026-11.png" version="1"/>
<date>2026-11-15</date>
<title>Ausgabe November</title>
<text>November 2026</text>
<description>Schwerpunkt Energie. Energie für morgen: Berichte aus Forschung und Praxis.</description>
<language_id>de</language_id>
</magazine>
<magazine>
<content url="https://www.issues-host.example/packages/sample.zip" index_file="index.html" media_type="zip" version="2" size_in_mb="2" app_version="1.0" mandatory="false"/>
<cover url="https://www.issues-host.example/covers/de-2026-12.png" version="1"/>
<date>2026-12-14</date>
<title>Ausgabe Dezember</title>
<text>Dezember 2026</text>
<description>Schwerpunkt Gesundheit. Gesundheit im Alltag: Neues aus Medizin und Ernährung.</description>
<language_id>de</language_id>
</magazine>
<magazine>
<content url="https://www.issues-host.example/packages/broken.zip" index_file="index.html" media_type="zip" version="1" size_in_mb="4" app_version="1.0" mandatory="false"/>
<cover url="https://www.issues-host.example/covers/en-2026-11.png" version="1"/>
<date>2026-11-15</date>
<title>November issue</title>
<text>November 2026</text>
<description>Focus on energy. Energy for tomorrow: reports from research and practice.</description>
<language_id>en</language_id>
</magazine>
<magazine>
<content url="https://www.issues-host.example/packages/sample.zip?lang=en" index_file="index.html" media_type="zip" version="2" size_in_mb="2" app_version="1.0" mandatory="false"/>
<cover url="https://www.issues-host.example/covers/en-2026-12.png" version="1"/>
<date>2026-12-14</date>
<title>December issue</title>
<text>December 2026</text>
<description>Focus on health. Health in everyday life: news from medicine and nutrition.</description>
<language_id>en</language_id>
</magazine>
</magazines>
</response>
