/*
 * Stand-in for the page script of the BTAndroidWebViewSelection library, which no registry serves, with the
 * EPUB reader's own memo functions (loaded after jquery.js and rangy-core.js).
 * - android.selection.longTouch(x, y) selects the word at the point (viewport CSS pixels) and reports
 *   TextSelection.selectionChanged(text, html, bounds): html names the numbered spans (N_VsNodeNo) with
 *   the offsets that db/HighlightData reads; bounds is {"left","top","right","bottom"} in the viewport.
 * - showInputMemoDiv(json): the memo box of a highlight (MemoInterface.saveMemo / deleteMemo);
 *   addMemoPin(highlightNo): a pin where the highlight code put the memo's location tag.
 */
(function (window, document) {
    'use strict';

    function isNumberedSpan(n) {
        return n.nodeType === 1 && n.nodeName.toLowerCase() === 'span'
            && /^\d+_VsNodeNo$/.test(n.getAttribute('name') || '');
    }

    /** The numbered span that holds the node, or null. */
    function numberedSpan(node) {
        for (var n = node; n && n !== document; n = n.parentNode) if (isNumberedSpan(n)) return n;
        return null;
    }

    /** The offset in the span's whole text of the DOM point (node, offset). */
    function textOffset(span, node, offset) {
        var before = document.createRange();
        before.setStart(span, 0);
        before.setEnd(node, offset);
        return before.toString().length;
    }

    /** The DOM point {node, offset} at the given offset of the span's whole text. */
    function domPoint(span, at, preferNext) {
        var walker = document.createTreeWalker(span, NodeFilter.SHOW_TEXT, null, false), n, last = null;
        while ((n = walker.nextNode())) {
            if (at < n.data.length || (at === n.data.length && !preferNext)) return { node: n, offset: at };
            at -= n.data.length;
            last = n;
        }
        return last && at === 0 ? { node: last, offset: last.data.length } : { node: span, offset: span.childNodes.length };
    }

    /** A range over the characters from..to of the span's whole text. */
    function spanRange(span, from, to) {
        var range = document.createRange(), a = domPoint(span, from, true), b = domPoint(span, to, false);
        range.setStart(a.node, a.offset);
        range.setEnd(b.node, b.offset);
        return range;
    }

    /** The kind of a character: a word is a run of one kind; 0 is no word character. */
    function charKind(c) {
        if (!c) return 0;
        if (/[\u3400-\u4DBF\u4E00-\u9FFF\uF900-\uFAFF\u3005\u3006\u30F6]/.test(c)) return 1; // kanji
        if (/[\u30A1-\u30FA\u30FC\u31F0-\u31FF\uFF66-\uFF9F]/.test(c)) return 2; // katakana
        if (/[\u3041-\u3096\u309D\u309E]/.test(c)) return 3; // hiragana
        if (/[0-9A-Za-z_\u00C0-\u024F\u0370-\u04FF\uFF10-\uFF19\uFF21-\uFF3A\uFF41-\uFF5A]/.test(c)) return 4;
        return 0;
    }

    function spanTag(span, attrs, text) {
        return '<span name="' + span.getAttribute('name') + '"' + attrs + '>'
            + text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;') + '</span>';
    }

    /** The fragment that the reader reads for a range: one span with newOffset and selectedLength, or
     *  an offsetinfo tag with the start and end offsets followed by the covered spans. */
    function rangeHtml(range) {
        var first = numberedSpan(range.startContainer), last = numberedSpan(range.endContainer);
        if (!first || !last) return '';
        var start = textOffset(first, range.startContainer, range.startOffset);
        var end = textOffset(last, range.endContainer, range.endOffset);
        if (first === last) {
            return spanTag(first, ' newOffset="' + start + '" selectedLength="' + (end - start) + '"', range.toString());
        }
        // The reader takes a zero start offset as "from the node before the first listed span".
        var html = '<offsetinfo startOffset="' + start + '" endOffset="' + end + '"></offsetinfo>';
        var all = document.getElementsByTagName('span'), on = false;
        for (var i = 0; i < all.length; i++) {
            on = on || all[i] === first;
            if (on && isNumberedSpan(all[i]) && !(all[i] === first && start === 0)) html += spanTag(all[i], '', all[i].textContent);
            if (all[i] === last) break;
        }
        return html;
    }

    /** The page's selection, through rangy when it is there. */
    function selection() {
        if (!window.rangy) return window.getSelection();
        if (!window.rangy.initialized) window.rangy.init();
        return window.rangy.getSelection();
    }

    function clearSelection() { selection().removeAllRanges(); }

    function noSelection() { // nothing to select there: tell the view so
        clearSelection();
        if (window.TextSelection) window.TextSelection.selectionCleared();
        return '';
    }

    function longTouch(x, y) {
        var caret = document.caretRangeFromPoint(x, y), span = caret && numberedSpan(caret.startContainer);
        if (!span) return noSelection();
        var text = span.textContent, at = textOffset(span, caret.startContainer, caret.startOffset), hit = -1;
        // The caret lies between two characters: take the one under the point.
        for (var i = at; i >= at - 1 && hit < 0; i--) {
            if (i < 0 || i >= text.length || !charKind(text.charAt(i))) continue;
            var rects = spanRange(span, i, i + 1).getClientRects();
            for (var k = 0; k < rects.length; k++) {
                if (x >= rects[k].left && x <= rects[k].right && y >= rects[k].top && y <= rects[k].bottom) hit = i;
            }
        }
        if (hit < 0) hit = charKind(text.charAt(at)) ? at : at - 1;
        var kind = charKind(text.charAt(hit)), start = hit, end = hit + 1;
        if (!kind) return noSelection();
        while (start > 0 && charKind(text.charAt(start - 1)) === kind) start--;
        while (end < text.length && charKind(text.charAt(end)) === kind) end++;
        var range = spanRange(span, start, end), r = range.getBoundingClientRect();
        clearSelection();
        selection().addRange(range);
        if (window.TextSelection) {
            window.TextSelection.selectionChanged(range.toString(), rangeHtml(range),
                JSON.stringify({ left: r.left, top: r.top, right: r.right, bottom: r.bottom }));
        }
        return range.toString();
    }

    (window.android = window.android || {}).selection = { longTouch: longTouch, clearSelection: clearSelection, rangeHtml: rangeHtml };

    // ------------------------------------------------------------------ memo box

    function el(tag, style, text, id) {
        var e = document.createElement(tag);
        if (style) e.setAttribute('style', style);
        if (text) e.appendChild(document.createTextNode(text));
        if (id) e.id = id;
        return e;
    }

    function bridge(method) {
        var memo = window.MemoInterface;
        if (memo && memo[method]) memo[method].apply(memo, Array.prototype.slice.call(arguments, 1));
    }

    /** The memo JSON as the page gets it; one whose \n or \" in the memo lost its backslash is read too. */
    function parseMemoJson(json) {
        if (typeof json !== 'string') return json;
        json = json.replace(/\r/g, '\\r').replace(/\n/g, '\\n').replace(/\t/g, '\\t');
        try { return JSON.parse(json); } catch (e) { // a quote in the memo (the memo is the last member)
            return JSON.parse(json.replace(/("memo":")([\s\S]*)("\}\s*)$/, function (m, a, b, c) {
                return a + b.replace(/\\?"/g, '\\"') + c;
            }));
        }
    }

    function addInputMemoDialog() {
        var box = document.getElementById('vsInputMemoDiv');
        if (box) return box;
        box = el('div', 'display:none;position:fixed;left:5%;top:15%;width:90%;box-sizing:border-box;z-index:1000;'
            + 'background:#fffbe6;border:1px solid #888;border-radius:6px;padding:8px;box-shadow:0 2px 8px #666',
            null, 'vsInputMemoDiv');
        var area = el('textarea', 'width:100%;height:6em;box-sizing:border-box;font-size:16px', null, 'vsInputMemoText');
        var bar = el('div', 'text-align:right;margin-top:6px');
        var buttons = { vsMemoDelete: '削除', vsMemoCancel: 'キャンセル', vsMemoSave: '保存' }, buttonEls = {};
        for (var id in buttons) {
            buttonEls[id] = bar.appendChild(el('button', 'margin-left:8px;font-size:15px', buttons[id], id));
            buttonEls[id].setAttribute('type', 'button');
        }
        box.appendChild(area).parentNode.appendChild(bar);
        document.body.appendChild(box);
        function closer(method) { // closes the box, then saves or deletes the memo
            return function () {
                box.style.display = 'none';
                bridge('enableWebViewScroll');
                if (method === 'saveMemo') bridge(method, box.getAttribute('data-json'), area.value);
                if (method === 'deleteMemo') bridge(method, box.getAttribute('data-json'));
            };
        }
        buttonEls.vsMemoSave.onclick = closer('saveMemo');
        buttonEls.vsMemoDelete.onclick = closer('deleteMemo');
        buttonEls.vsMemoCancel.onclick = closer(null);
        return box;
    }

    /** Opens the memo box for the highlight that json (HighlightData.toJSON()) names. */
    function showInputMemoDiv(json) {
        var data = parseMemoJson(json), box = addInputMemoDialog(), area = document.getElementById('vsInputMemoText');
        box.setAttribute('data-json', JSON.stringify(data));
        area.value = data.memo == null ? '' : data.memo;
        document.getElementById('vsMemoDelete').style.display = data.memo == null ? 'none' : '';
        box.style.display = 'block';
        bridge('disableWebViewScroll');
        area.focus();
    }

    // ------------------------------------------------------------------ memo pins

    /** Puts a pin where the highlight code left the location tag of highlight highlightNo. */
    function addMemoPin(highlightNo) {
        var tag = document.getElementById('tempLocationTagForMemoPin_' + highlightNo), span = tag && numberedSpan(tag);
        if (!span) return;
        $('#vsMemoPin_' + highlightNo).remove();
        var pin = el('span', 'position:absolute;z-index:900;width:16px;height:16px;line-height:16px;font-size:11px;'
            + 'text-align:center;color:#fff;background:#e07000;border-radius:8px 8px 8px 0', '\u270E', 'vsMemoPin_' + highlightNo);
        pin.className = 'vsMemoPin';
        var data = { span: span.id, offset: textOffset(span, tag, 0), memo: tag.getAttribute('memo'),
            date: tag.getAttribute('updateDate') };
        for (var key in data) pin.setAttribute('data-' + key, String(data[key] == null ? '' : data[key]));
        pin.onclick = function (ev) { ev.stopPropagation(); toggleMemo(pin); };
        document.body.appendChild(pin);
        refreshMemoPinImagePosition();
    }

    function toggleMemo(pin) {
        var id = pin.id.replace('vsMemoPin_', 'vsMemoView_'), view = document.getElementById(id);
        if (view) return $(view).remove();
        view = el('div', 'position:absolute;z-index:950;max-width:80%;background:#fffbe6;border:1px solid #888;'
            + 'border-radius:4px;padding:4px 6px;font-size:14px', null, id);
        view.className = 'showVsMemoDiv';
        pin.getAttribute('data-memo').split('<br/>').forEach(function (line, i) {
            if (i) view.appendChild(el('br'));
            view.appendChild(document.createTextNode(line));
        });
        view.appendChild(el('div', 'color:#888;font-size:11px', pin.getAttribute('data-date')));
        view.style.left = pin.style.left;
        view.style.top = (parseFloat(pin.style.top) + 18) + 'px';
        view.onclick = function () { $(view).remove(); };
        document.body.appendChild(view);
    }

    /** Moves every pin to the start of its highlight (after a change of the page's layout). */
    function refreshMemoPinImagePosition() {
        var pins = document.getElementsByClassName('vsMemoPin');
        for (var i = 0; i < pins.length; i++) {
            var span = document.getElementById(pins[i].getAttribute('data-span'));
            if (!span) continue;
            var at = parseInt(pins[i].getAttribute('data-offset'), 10), len = span.textContent.length;
            var r = spanRange(span, at, Math.min(at + 1, len)).getClientRects()[0] || span.getBoundingClientRect();
            pins[i].style.left = Math.round(r.left + window.pageXOffset - 4) + 'px';
            pins[i].style.top = Math.round(r.top + window.pageYOffset - 16) + 'px';
        }
    }

    window.showInputMemoDiv = showInputMemoDiv; // the names the reader calls
    window.addInputMemoDialog = addInputMemoDialog;
    window.addMemoPin = addMemoPin;
    window.refreshMemoPinImagePosition = refreshMemoPinImagePosition;
    window.addEventListener('resize', refreshMemoPinImagePosition);
})(window, document);
