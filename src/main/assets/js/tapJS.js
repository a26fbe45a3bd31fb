// Tap-to-look-up: wraps the words of a page in spans; a tap sends the word with its neighbours
// to the app as dbevent://webview_onWLinkClicked&<["previous","word","next"]>.

function dbEvent(name, arg) {
  window.location.href = 'dbevent://' + name + (arg != null ? '&' + arg : '');
}

function wlinkClicked(el) {
  var prev = el.previousElementSibling, next = el.nextElementSibling;
  var words = [prev ? prev.textContent.trim() : '', el.textContent.trim(), next ? next.textContent.trim() : ''];
  dbEvent('webview_onWLinkClicked', encodeURIComponent(JSON.stringify(words)));
}

function tapSkip(node) {
  for (var p = node.parentNode; p && p.nodeType == 1; p = p.parentNode) {
    var tag = p.nodeName;
    if (tag == 'A' || tag == 'SCRIPT' || tag == 'STYLE' || tag == 'TEXTAREA' || tag == 'INPUT' || p.hasAttribute('onclick')) return true;
  }
  return false;
}

function switchToTapMode(arg) {
  var roots = document.querySelectorAll('div.meaning');
  if (roots.length == 0) roots = [document.body];
  var count = 0;
  for (var r = 0; r < roots.length; r++) {
    var walker = document.createTreeWalker(roots[r], NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) nodes.push(walker.currentNode);
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      if (!node.nodeValue.trim() || tapSkip(node)) continue;
      var parts = node.nodeValue.split(/(\s+)/);
      var frag = document.createDocumentFragment();
      for (var j = 0; j < parts.length; j++) {
        if (parts[j].trim()) {
          var span = document.createElement('span');
          span.textContent = parts[j];
          span.setAttribute('onclick', 'wlinkClicked(this)');
          frag.appendChild(span);
          count++;
        } else if (parts[j]) {
          frag.appendChild(document.createTextNode(parts[j]));
        }
      }
      node.parentNode.replaceChild(frag, node);
    }
  }
  dbEvent('webview_switchToTapModeDone', count);
}
