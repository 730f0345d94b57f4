<!DOCTYPE html>
<html lang="ja"><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width"><title>コーヒーブレイク</title><style>body{font-family:sans-serif;margin:12px;line-height:1.6}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px}.message{color:#a33}</style></head><body>
<h1>コーヒーブレイク</h1>
<p>今月のおすすめ：「はじめての循環器」。心電図と血圧の基本を短い3章で読めます。</p>
<p><a href="${root}/store/index.php?from=coffee&amp;gotostore">ストアで見る</a></p>
<p><a href="/coffee/index.php?page=2">前号を読む</a></p>
</body></html>
