/*
 * Stand-in for jGauge 0.3.0 alpha 3 (a jQuery dial gauge), which no package registry serves.
 * Written from the members GaugePost sets and calls, and only those: new jGauge(); id, width,
 * imagePath, needle.imagePath, label.suffix/precision/color, ticks.start/end/count/labelPrecision/
 * labelColor, range.start/end/color, autoPrefix (autoPrefix.none: values shown as they are);
 * init(), setValue(v), updateTicks(), updateRange().
 * init() draws the gauge inside the element with the id: the face image (imagePath) under a canvas
 * with the dial's arc, its ticks and their labels and the range in its colour, a needle (a bar
 * with needle.imagePath over it, turned by jQueryRotate) and the value with its suffix as text.
 * Angles are degrees, 0 pointing right and rising clockwise; the dial runs from -205 (lower left)
 * over the top to 25 (lower right), the angles GaugePost gives range.start and range.end in.
 */
var autoPrefix = { none: 0 };

function jGauge() {
	this.id = 'jGauge';
	this.width = 170;
	this.imagePath = 'chart and gauge lib/gauge/img/F_default.png';
	this.needle = { imagePath: 'chart and gauge lib/gauge/img/N_default.png', color: '#c00' };
	this.label = { suffix: '', precision: 0, color: '#144b66' };
	this.ticks = { start: 0, end: 10, count: 11, labelPrecision: 0, labelColor: '#144b66' };
	this.range = { start: -25, end: 25, color: 'rgba(255,0,0,0.2)' };
	this.autoPrefix = autoPrefix.none;
	this.segmentStart = -205;
	this.segmentEnd = 25;
	this.value = null;
	this.canvas = null;
}

jGauge.prototype.init = function () {
	var size = this.width, box = jQuery('<div class="jgauge-dial"></div>');
	this.radius = size / 2 - 4;
	jQuery('#' + this.id).empty().append(box.css({ width: size + 'px', height: size + 'px',
		backgroundImage: 'url("' + this.imagePath + '")' }));
	this.canvas = jQuery('<canvas width="' + size + '" height="' + size + '"></canvas>')
		.css({ position: 'absolute', left: 0, top: 0 }).appendTo(box)[0];
	this.needleBar = jQuery('<div class="jgauge-needle"></div>').css({ left: size / 2 + 'px', top: size / 2 - 2 + 'px',
		width: this.radius * 0.8 + 'px', backgroundColor: this.needle.color,
		backgroundImage: 'url("' + this.needle.imagePath + '")' }).appendTo(box);
	jQuery('<div class="jgauge-hub"></div>').css({ left: size / 2 - 6 + 'px', top: size / 2 - 6 + 'px' }).appendTo(box);
	this.text = jQuery('<div class="jgauge-label"></div>').css({ top: size * 0.68 + 'px', color: this.label.color }).appendTo(box);
	this.draw();
	this.setValue(this.value === null ? this.ticks.start : this.value);
};

/* the dial's angle for a value, held to the scale's ends */
jGauge.prototype.angle = function (v) {
	var t = this.ticks, f = (v - t.start) / (t.end - t.start);
	if (!(f > 0)) f = 0;
	if (f > 1) f = 1;
	return this.segmentStart + f * (this.segmentEnd - this.segmentStart);
};

jGauge.prototype.draw = function () {
	if (!this.canvas) return;
	var c = this.canvas.getContext('2d'), r = this.radius, mid = this.width / 2, t = this.ticks, rad = Math.PI / 180;
	c.clearRect(0, 0, this.width, this.width);
	c.lineWidth = r * 0.12;
	c.strokeStyle = this.range.color;
	c.beginPath();
	c.arc(mid, mid, r * 0.84, this.range.start * rad, this.range.end * rad);
	c.stroke();
	c.lineWidth = 1.5;
	c.strokeStyle = '#555';
	c.beginPath();
	c.arc(mid, mid, r * 0.9, this.segmentStart * rad, this.segmentEnd * rad);
	c.stroke();
	c.fillStyle = t.labelColor;
	c.font = Math.round(r * 0.13) + 'px sans-serif';
	c.textAlign = 'center';
	c.textBaseline = 'middle';
	for (var i = 0; i < t.count; i++) {
		var v = t.count > 1 ? t.start + i * (t.end - t.start) / (t.count - 1) : t.start;
		var a = this.angle(v) * rad, cos = Math.cos(a), sin = Math.sin(a);
		c.beginPath();
		c.moveTo(mid + cos * r * 0.78, mid + sin * r * 0.78);
		c.lineTo(mid + cos * r * 0.9, mid + sin * r * 0.9);
		c.stroke();
		c.fillText(v.toFixed(t.labelPrecision), mid + cos * r * 0.62, mid + sin * r * 0.62);
	}
};

jGauge.prototype.setValue = function (v) {
	v = parseFloat(v);
	if (isNaN(v)) return;
	this.value = v;
	if (!this.canvas) return;
	jQuery(this.needleBar).rotate(this.angle(v));
	this.text.text(v.toFixed(this.label.precision) + ' ' + this.label.suffix);
};

jGauge.prototype.updateTicks = function () {
	this.draw();
	if (this.value !== null) this.setValue(this.value);
};

jGauge.prototype.updateRange = function () {
	this.draw();
};
