// Injected into the Google Translate page shown in the word list: registerGTEvents() trims the
// page to the translation by hiding the site header and footer.
function registerGTEvents() {
  var parts = document.querySelectorAll('header, footer, [role=banner], [role=contentinfo]');
  for (var i = 0; i < parts.length; i++) parts[i].style.display = 'none';
}
