<!DOCTYPE html>
<html lang="ja"><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width"><title>特集コンテンツ</title><style>body{font-family:sans-serif;margin:12px;line-height:1.6}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px}.message{color:#a33}</style></head><body>
<h1>特集：アトラスで見る人体</h1>
<p>図版を中心に、臓器のしくみを見開きで解説します。</p>
<p><a href="${download:KL0002}">Clinical Atlas (PDF) をダウンロード</a></p>
<p><a href="/store/index.php">ストアへ</a></p>
</body></html>
