/* Notice and homework pages: hands taps to the app's bridge (window.JS) and shows the voice state. */
var voicePlaying = false, voicePrepared = false;

function voiceState(on) {
	voicePlaying = on;
	var img = document.getElementById('playImg');
	if (img) img.className = on ? 'playing' : '';
}

function play() {
	if (voicePlaying) {
		pause();
		return;
	}
	if (!voicePrepared) {
		JS.prepare();
		voicePrepared = true;
	}
	JS.play();
	voiceState(true);
}

function pause() {
	if (voicePlaying) {
		JS.pause();
		voiceState(false);
	}
}

function complete() {
	voiceState(false);
}

function setDuration(n) {
	var d = document.getElementById('voiceDuration');
	if (d) d.textContent = n + '"';
}

function playVideo() {
	JS.playVideo();
}

function downloadFile(name, size, unit, url) {
	JS.downloadFile(name, size, unit, url);
}

function setSendTo(name) {
	var e = document.getElementById('sendTo');
	if (e) e.textContent = name;
}

/* the receiver row: shows the whole name list or one line */
function sendToDetail() {
	var e = document.getElementById('sendTo');
	if (e) e.style.whiteSpace = e.style.whiteSpace == 'normal' ? 'nowrap' : 'normal';
}
