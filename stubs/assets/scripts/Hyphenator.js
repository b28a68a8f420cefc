/*
 * Stand-in for Hyphenator.js (an outside hyphenation library that no registry here serves).
 * Hyphenator.run() hyphenates the elements that the page marks with the class "hyphenate", in
 * the language of their lang attribute (theirs, an ancestor's or the document's), by turning on
 * the browser's own CSS hyphenation for them.
 */
var Hyphenator = (function () {
	function langOf(element) {
		for (var e = element; e && e.getAttribute; e = e.parentNode) {
			if (e.getAttribute('lang')) {
				return e.getAttribute('lang');
			}
		}
		return document.documentElement.lang || 'en';
	}

	function hyphenate() {
		var elements = document.getElementsByClassName('hyphenate');
		for (var i = 0; i < elements.length; i++) {
			var style = elements[i].style;
			elements[i].setAttribute('lang', langOf(elements[i]));
			style.webkitHyphens = 'auto';
			style.hyphens = 'auto';
			style.wordWrap = 'break-word';
		}
	}

	return {
		run: function () {
			if (document.readyState === 'loading') {
				document.addEventListener('DOMContentLoaded', hyphenate);
			} else {
				hyphenate();
			}
		}
	};
})();
