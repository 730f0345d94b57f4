<!DOCTYPE html>
<html lang="ja"><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width"><title>会員登録 入力</title><style>body{font-family:sans-serif;margin:12px;line-height:1.6}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px}.message{color:#a33}</style></head><body>
<img src="/regist/logo.svg" alt="KaLib" width="540" height="63">
<div>
<h1>会員登録（入力）</h1>
<div class="message">すべての項目を入力してください。</div>
<form method="post" action="/regist/confirm.php">
<table>
<tr><th>ユーザーID</th><td><input id="user_username" name="username" value="${param:username}"></td></tr>
<tr><th>パスワード</th><td><input id="user_password" name="password" type="password"></td></tr>
<tr><th>お名前</th><td><input id="user_name" name="name" value="${param:name}"></td></tr>
<tr><th>メールアドレス</th><td><input id="user_email" name="email" type="email" value="${param:email}"></td></tr>
</table>
<p><span id="sc">KaLib会員ご利用規約</span>に同意のうえ、確認へ進んでください。</p>
<p><input type="submit" name="btn" value="確認へ"></p>
</form>
</div>
</body></html>
