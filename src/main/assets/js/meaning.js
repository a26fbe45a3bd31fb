// Page script of meaning.html / meaning_night.html (translator.html uses its speaker buttons). The
// app fills the page through the functions below (loadUrl("javascript:...")) and the page reports
// back through dbevent://<method>&<arg> links.

function byId(id) { return id == null ? null : document.getElementById(id); }

// replaces the page content with the dictionary sections rendered from meaning_template.html
function setMeaningContent(html, dictIds) {
  var content = byId('content');
  content.innerHTML = html;
  showFirstAllTab(null);
  var first = content.querySelector('.dict');
  // the flash card screen passes no list and takes no page events
  if (dictIds) dbEvent('onMeaningLoaded', first ? first.id : '');
}

function scrollToTopPage() { window.scrollTo(0, 0); }

// fills the "<id>-def" element of a section with html that arrived later, and shows the section
function showOnlineDict(defId, html, sectionId, meaningId) {
  var def = byId(defId);
  if (def) def.innerHTML = html;
  showDictMeaning(sectionId);
  showDictMeaning(meaningId);
}

function hideDictMeaning(id) { var el = byId(id); if (el) el.style.display = 'none'; }

function showDictMeaning(id) { var el = byId(id); if (el) el.style.display = 'block'; }

function showDictionaryMeaningWithId(id) {
  showDictMeaning(id);
  showDictMeaning('meaning-' + id);
}

function jumpToSelectDict(id) { var el = byId(id); if (el) el.scrollIntoView(true); }

// tabs: "All" shows every section, the other tabs show one section only
function showFirstAllTab(arg) {
  var sections = document.querySelectorAll('#content .dict');
  for (var i = 0; i < sections.length; i++) sections[i].classList.remove('tab-hidden');
}

function showOtherTab(id) {
  var sections = document.querySelectorAll('#content .dict');
  for (var i = 0; i < sections.length; i++) sections[i].classList.toggle('tab-hidden', sections[i].id != id);
  showDictMeaning(id);
  scrollToTopPage();
}

// the picture tab gets either the id of the picture section or the html to put in it
function picSection() {
  var section = byId('wikipic');
  if (!section) {
    section = document.createElement('div');
    section.className = 'dict';
    section.id = 'wikipic';
    section.innerHTML = '<div class="meaning" id="meaning-wikipic"><div class="dict-def" id="wikipic-def"></div></div>';
    byId('content').appendChild(section);
  }
  return section;
}

function showPicTab(arg) {
  if (!byId(arg)) {
    picSection();
    byId('wikipic-def').innerHTML = arg;
    arg = 'wikipic';
  }
  showOtherTab(arg);
}

function updatePicDictWithURL(url) {
  picSection();
  var img = byId('wikipic-img');
  if (!img) {
    img = document.createElement('img');
    img.id = 'wikipic-img';
    img.onclick = function () { dbEvent('changePictureImage', ''); };
    byId('wikipic-def').appendChild(img);
  }
  img.src = url;
}

function getDictMeaningAsText(id) { var el = byId(id); return el ? el.innerText : ''; }

function showOptionContent() { byId('option-content').style.display = 'block'; }

// pronunciation download state, shown under the sections
function onSoundLoading(word) { byId('sound-status').textContent = 'Loading sound: ' + word; }
function onSoundLoaded(word) { byId('sound-status').textContent = ''; }
function onSoundLoadingExt(html) { byId('sound-status').innerHTML = html; }
function onSoundLoadedExt(html) { byId('sound-status').innerHTML = ''; }

// section header actions
function dictTitleClicked(id) { dbEvent('webview_onDictTitleClicked', id); }
function moveDictUp(id) { dbEvent('onMoveUpButtonClicked', id); }
function toggleDictMeaning(id) {
  var meaning = byId('meaning-' + id);
  if (!meaning) return;
  var hide = meaning.style.display != 'none';
  meaning.style.display = hide ? 'none' : 'block';
  dbEvent(hide ? 'onMeaningHidden' : 'onMeaningShown', id);
}

function onDictSpeakerClicked(name) { dbEvent('onDictSpeakerClicked', name); }

// speaker buttons inside the meanings: <span lang=".."> text <input class="b-sspk"/></span>
document.addEventListener('click', function (e) {
  var t = e.target;
  if (!t.classList) return;
  var span = t.parentNode;
  var lang = span && span.getAttribute ? span.getAttribute('lang') : null;
  if (t.classList.contains('b-sspk')) {
    dbEvent('webview_onTranslatorSpeakerClicked', encodeURIComponent(JSON.stringify({ lang: lang, sentences: span.textContent })));
  } else if (t.classList.contains('b-sspk-ex')) {
    dbEvent('webview_onExSpeakerClicked', encodeURIComponent(JSON.stringify({ lang: lang })));
  }
});

// flash card pages (meaning_flashcard*.html)
function setFlashCardMode() { document.body.classList.add('flashcard'); }
function showFlashCardIndicator(id) { showDictMeaning(id); }
function hideFlashCardIndicator(id) { hideDictMeaning(id); }
