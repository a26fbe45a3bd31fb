function () {
  /* Run on an image search result page: collects up to MAX_COUNT image sources and hands them to the app as dbevent://onLoaded&<{"items":[...]}>. */
  var max = MAX_COUNT;
  var items = [];
  var imgs = document.querySelectorAll('img');
  for (var i = 0; i < imgs.length && items.length < max; i++) {
    var src = imgs[i].getAttribute('data-src') || imgs[i].src;
    if (src && (src.indexOf('data:image') == 0 || src.indexOf('http') == 0) && imgs[i].width > 40) {
      items.push(src);
    }
  }
  window.location.href = 'dbevent://onLoaded&' + encodeURIComponent(JSON.stringify({ items: items }));
}
