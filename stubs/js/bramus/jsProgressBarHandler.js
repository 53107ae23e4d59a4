/*
 * Stand-in for the "jsProgressBarHandler" progress bar library (JS_BRAMUS.jsProgressBar), which no
 * package registry serves. Written from the calls reading_html and diagnostic_html make, and only
 * those: new JS_BRAMUS.jsProgressBar(element, percent, {showText, animate, width, height,
 * boxImage, barImage}) and setPercentage(p). It draws a box of width x height in the element and
 * in it a bar as wide as the percentage; the bar is an image with the id <element id>_percentImage
 * (boxImage and barImage are laid over a plain grey box and a green bar, so blank art still shows
 * a bar). When barImage is a list, the bar takes the image of the percentage's share of the list
 * (a list of 5: 0-19 % the first, ..., 80-100 % the last). animate is accepted and not used.
 */
var JS_BRAMUS = window.JS_BRAMUS || {};

JS_BRAMUS.jsProgressBar = function (element, percent, options) {
	options = options || {};
	this.element = element;
	this.showText = options.showText !== false;
	this.width = options.width || 120;
	this.height = options.height || 12;
	this.barImage = options.barImage || '';

	var box = document.createElement('span');
	box.style.cssText = 'display:inline-block;vertical-align:middle;overflow:hidden;box-sizing:border-box;'
		+ 'border:1px solid #888;background:#e4e4e4;width:' + this.width + 'px;height:' + this.height + 'px';
	if (options.boxImage)
		box.style.backgroundImage = 'url("' + options.boxImage + '")';
	this.bar = document.createElement('img');
	this.bar.id = element.id + '_percentImage';
	this.bar.alt = '';
	this.bar.style.cssText = 'display:block;border:0;background:#3a3;height:100%;width:0';
	box.appendChild(this.bar);
	element.innerHTML = '';
	element.appendChild(box);
	if (this.showText) {
		this.text = document.createElement('span');
		this.text.style.cssText = 'margin-left:4px;vertical-align:middle';
		element.appendChild(this.text);
	}
	this.setPercentage(percent);
};

JS_BRAMUS.jsProgressBar.prototype.setPercentage = function (p) {
	p = parseInt(p, 10);
	if (isNaN(p)) p = 0;
	p = Math.max(0, Math.min(100, p));
	this.percentage = p;
	var image = this.barImage;
	if (typeof image !== 'string')
		image = image[Math.min(image.length - 1, Math.floor(p * image.length / 100))];
	if (image && this.bar.getAttribute('src') !== image)
		this.bar.src = image;
	this.bar.style.width = p + '%';
	if (this.text)
		this.text.innerHTML = p + '%';
};
