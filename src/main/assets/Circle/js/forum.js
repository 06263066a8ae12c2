/*
 * 论坛网页共用的脚本。宿主经 BBSInterface 给出接口地址（GetHost）和令牌（GetToken，放在请求头 Token），
 * 网页只读帖子和回复，发帖、回复、收藏、删除都交给原生页面；原生页面经 app.eventHandler 通知网页
 * （scrollTop 回到顶部，其余事件都重新载入）。两个桥参数顺序不同：只有 LifeRangeJsBridge（圈子）有 GetFileToken。
 */
var B = window.BBSInterface, circle = !!B.GetFileToken, q = {}, reload = function () {};
location.search.substring(1).split('&').forEach(function (p) {
	var kv = p.split('=');
	if (kv[0]) q[kv[0]] = decodeURIComponent(kv[1] || '');
});
window.app = { eventHandler: function (name) { if (name == 'scrollTop') window.scrollTo(0, 0); else reload(); } };

function api(path, done) {
	var x = new XMLHttpRequest();
	x.open('GET', B.GetHost() + '/' + path);
	x.setRequestHeader('Token', B.GetToken());
	x.onload = function () {
		var r = x.status == 200 ? JSON.parse(x.responseText) : { State: -100 };
		if (r.State < 0) fail(r.State); else { done(r.Data); B.RefreshState(0); }
	};
	x.onerror = function () { fail(-200); };
	x.send();
}

function fail(state) {
	B.CheckState(state);
	B.RefreshState(1);
	B.DoShowDialog(0);
}

function el(tag, cls, text, parent) {
	var e = document.createElement(tag);
	e.className = cls;
	if (text != null) e.textContent = text;
	if (parent) parent.appendChild(e);
	return e;
}

function link(parent, text, act) {
	el('a', 'act', text, parent).onclick = function (e) { e.stopPropagation(); act(); };
}

function pics(parent, list) {
	if (list) list.split('|').forEach(function (id, i) {
		var img = el('img', 'pic', null, parent);
		img.src = B.GetHost() + '/File?pid=' + id + '&key=' + B.GetToken();
		img.onclick = function (e) { e.stopPropagation(); B.ShowImage(i, list); };
	});
}

function post(t, parent) {
	el('div', 'name', t.UName, parent);
	if (t.Title) el('div', 'title', t.Title, parent);
	el('div', 'content', t.Content, parent);
	pics(el('div', 'pics', null, parent), t.Pics);
	if (t.Address) el('div', 'place', t.Address, parent);
}

function deleteNote(t) {
	if (circle) B.DeleteNote(t.ID, t.CID, t.FID); else B.DeleteNote(t.ID, t.CID);
}

function open(t) {
	var url = (t.Board == 'Recommend' ? '/Recommend/html/detail.html' : t.FID ? '/Community/html/threadDetail.html'
		: '/Circle/html/threadDetail.html') + '?ID=' + t.ID + '&CID=' + t.CID;
	if (circle) B.GetSkipDetailByUrlMore(url, t.ID, t.FID, t.Title || '', t.Content || '', t.Pics || '');
	else B.GetSkipDetailByUrlMore(url, t.ID, t.CID, t.Title || '', t.Pics || '', t.Content || '');
}

/* 列表：path 是接口（如 Thread/Hot）；del 为 'note' 时自己的帖子可删，为 'favor' 时可取消收藏。 */
function list(path, del) {
	var box = el('div', 'list', null, document.body);
	reload = function () {
		api(path, function (items) {
			box.innerHTML = '';
			if (!items.length) el('p', 'empty', '暂无内容', box);
			items.forEach(function (t) {
				var item = el('div', 'item', null, box);
				t.FID = t.FID || 0;
				post(t, item);
				var foot = el('div', 'foot', t.ReplyCount + ' 回复', item);
				if (del == 'note' && t.UID == B.GetMyUid()) link(foot, '删除', function () { deleteNote(t); });
				if (del == 'favor') link(foot, '取消收藏', function () {
					if (circle) B.DeleteFavor(t.ID, t.CID, t.FID); else B.DeleteFavor(t.ID, t.CID);
				});
				item.onclick = function () { open(t); };
			});
		});
	};
	reload();
}

/* 开放论坛的分类：点一个分类打开它的帖子列表（可在其中发帖）。 */
function categories() {
	var bar = el('div', 'bar', null, document.body);
	api('Thread/Category', function (cs) {
		cs.forEach(function (c) {
			link(bar, c.Name, function () { B.GetSkipView(1, '/Circle/html/thread.html?CID=' + c.ID, c.Name); });
		});
	});
}

/* 长按回复：复制；自己的回复还可删除（LifeRangeJsBridge 总给删除，它的第二个参数是圈子）。 */
function hold(e, text, t, rid, id, uid) {
	e.oncontextmenu = function (ev) {
		ev.preventDefault();
		B.OnLongClickCopyAndDel(text, circle ? t.FID : uid == B.GetMyUid() ? t.CID : 0, t.ID, rid, id);
	};
}

/* 详情：board 是 Thread 或 Recommend；repliesOnly 时只列出全部回复（评论页）。点回复可回复它。 */
function detail(board, repliesOnly) {
	var box = el('div', 'detail', null, document.body);
	reload = function () {
		api(board + '/Detail?id=' + (q.ID || q.TID), function (t) {
			box.innerHTML = '';
			t.FID = t.FID || 0;
			if (!repliesOnly) {
				B.SetIsFavor(t.IsFavor);
				var head = el('div', 'item', null, box);
				post(t, head);
				if (t.UID == B.GetMyUid()) link(head, '删除', function () { deleteNote(t); });
			}
			t.Replies.forEach(function (r, n) {
				var floor = el('div', 'reply', null, box);
				el('div', 'name', (n + 1) + '楼 ' + r.UName, floor);
				var text = el('div', 'content', r.Content, floor);
				pics(el('div', 'pics', null, floor), r.Pics);
				text.onclick = function () { B.AddSubReplyViewToReply(t.ID, r.ID, -1, -1, r.UName, t.CID, circle ? t.FID : 0); };
				hold(text, r.Content, t, r.ID, 0, r.UID);
				r.Subs.forEach(function (s) {
					var line = el('div', 'sub', s.UName + (s.ReplyUID ? ' 回复 ' + s.RName : '') + '：' + s.Content, floor);
					line.onclick = function () { B.AddSubReplyViewToReply(t.ID, r.ID, s.UID, s.ID, s.UName, t.CID, circle ? t.FID : 0); };
					hold(line, s.Content, t, r.ID, s.ID, s.UID);
				});
			});
		});
	};
	reload();
}
