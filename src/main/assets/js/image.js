/* Loaded at the end of the page: a tap on a content image opens the app's image viewer there. */
(function () {
	var all = document.getElementsByTagName('img'), imgs = [], urls = [];
	for (var i = 0; i < all.length; i++) {
		if (all[i].getAttribute('name') != 'hide') imgs.push(all[i]);
	}
	for (var j = 0; j < imgs.length; j++) {
		urls.push(imgs[j].src);
		imgs[j].onclick = (function (k) {
			return function () { JS.showImage(String(k), urls); };
		})(j);
	}
})();
