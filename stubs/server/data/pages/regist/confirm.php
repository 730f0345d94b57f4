<!DOCTYPE html>
<html lang="ja"><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width"><title>会員登録 確認</title><style>body{font-family:sans-serif;margin:12px;line-height:1.6}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px}.message{color:#a33}</style></head><body>
<img src="/regist/logo.svg" alt="KaLib" width="540" height="63">
<div>
<h1>会員登録（確認）</h1>
<div class="message">内容をご確認のうえ、登録してください。</div>
<form method="post" action="/drdb/users">
<table>
<tr><th>ユーザーID</th><td>${param:username}</td></tr>
<tr><th>お名前</th><td>${param:name}</td></tr>
<tr><th>メールアドレス</th><td>${param:email}</td></tr>
</table>
<input type="hidden" id="user_username" name="username" value="${param:username}">
<input type="hidden" id="user_password" name="password" value="${param:password}">
<input type="hidden" name="name" value="${param:name}">
<input type="hidden" name="email" value="${param:email}">
<p><span id="sc">KaLib会員ご利用規約</span>に同意します。</p>
<p><input type="submit" name="btn" value="登録する"></p>
</form>
<form method="post" action="/regist/input.php"><input type="hidden" name="username" value="${param:username}"><input type="hidden" name="name" value="${param:name}"><input type="hidden" name="email" value="${param:email}"><input type="submit" value="修正する"></form>
</div>
</body></html>
