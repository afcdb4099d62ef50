/*
 * Functions the pages share, and the ones the HTML built by the DriveLinQ bridge (lists, keys,
 * forms, status icons) and the softkey actions of the native key bar call by name.
 */

/* ---------- helpers of the pages ---------- */

/** Each touch of a page tells the app the driver is there. */
document.addEventListener('touchstart', function(e) {
	DriveLinQ.touchEvent(Math.round(e.touches[0].clientX), Math.round(e.touches[0].clientY));
});

/** File name of the page shown, e.g. "Mail.htm". */
function pageName() {
	var path = window.location.pathname;
	return path.substring(path.lastIndexOf('/') + 1);
}

/** Puts html into the element with this id, when the page has one. */
function fill(id, html) {
	var el = document.getElementById(id);
	if (el)
		el.innerHTML = (html === null || html === undefined) ? '' : html;
}

/** Value of an input of the page, trimmed; '' when there is no such input. */
function inputValue(id) {
	var el = document.getElementById(id);
	return el ? String(el.value).replace(/^\s+|\s+$/g, '') : '';
}

var countTimer = null;

/**
 * Counts seconds down in the element id (when there is one) and runs onTick(left) every second
 * and onZero() once at 0. A page reload starts it again.
 */
function countDown(seconds, id, onTick, onZero) {
	var left = seconds;
	if (countTimer)
		clearInterval(countTimer);
	fill(id, String(left));
	countTimer = setInterval(function() {
		left--;
		fill(id, String(left > 0 ? left : 0));
		if (left <= 0) {
			clearInterval(countTimer);
			countTimer = null;
			if (onZero)
				onZero();
		} else if (onTick) {
			onTick(left);
		}
	}, 1000);
}

/** Puts the native map over the element id (rectangle in page pixels). */
function placeMap(id) {
	var el = document.getElementById(id);
	if (!el)
		return;
	var r = el.getBoundingClientRect();
	DriveLinQ.getMapView(Math.round(r.top), Math.round(r.right), Math.round(r.bottom), Math.round(r.left));
}

/* ---------- softkey and menu actions (Keys, MenuItems, frames) ---------- */

/** Page action: book, query, form, config, navigate:pickup, job:next, mail:list, print... */
function getItem(item, value) {
	DriveLinQ.getItem(String(item), value === undefined || value === null ? '' : String(value));
}

/** Request to dispatch; with a confirmation text the driver is asked first. */
function sendRequest(type, data, text) {
	if (text === undefined)
		DriveLinQ.sendRequest(String(type), data === undefined ? '' : String(data));
	else
		DriveLinQ.sendRequest(String(type), data === undefined ? '' : String(data), String(text));
}

/** Opens the form of a type (6 sign on, 10 soon to clear, 14 payment...). */
function showFormByType(type) {
	DriveLinQ.showFormByType(String(type));
}

/** Opens a form by its number (FormList.htm rows). */
function ShowForm(id) {
	DriveLinQ.showFormById(String(id));
}

/** Back key: the previous page, else the page of the status. */
function Back() {
	DriveLinQ.goBack(pageName());
}

function goBack() {
	DriveLinQ.goBack(pageName());
}

/**
 * Accept key of the job offer: the ETA typed on the offer page goes with it (the page refuses
 * to accept without one when the job needs it).
 */
function sendAccept() {
	var eta = document.getElementById('eta');
	var row = document.getElementById('etarow');
	if (eta && row && row.style.display != 'none') {
		var minutes = inputValue('eta');
		if (minutes.length == 0) {
			fill('etaerror', '*');
			eta.focus();
			return;
		}
		DriveLinQ.setETA(minutes);
	}
	if (countTimer)
		clearInterval(countTimer);
	DriveLinQ.jobResponse('accept', '0');
}

/** Reject key of the job offer. */
function sendReject() {
	if (countTimer)
		clearInterval(countTimer);
	DriveLinQ.jobResponse('reject', '0');
}

/* ---------- list rows built by the bridge ---------- */

/** Configuration.htm and Peripherals.htm rows: about, gps, connection, meter, printer... */
function Config(type) {
	DriveLinQ.showConfig(String(type));
}

/** A row of a history list: a job (JobHistory.htm), a message (Mail.htm), a receipt (Transactions.htm). */
function ShowDetails(index) {
	var page = pageName();
	if (page == 'Mail.htm')
		DriveLinQ.showMailItem(String(index));
	else if (page == 'Transactions.htm')
		DriveLinQ.showTransaction(String(index));
	else
		DriveLinQ.showJobItem(String(index));
}

/**
 * A chosen row: a form field (an element, div forms), a language (Language.htm) or a manifest
 * leg (Manifest.htm, which then shows Job.htm).
 */
function Select(what) {
	if (typeof what == 'object') {
		var fields = document.getElementsByClassName('field');
		for (var i = 0; i < fields.length; i++)
			fields[i].className = fields[i].className.replace(' selected', '');
		what.className += ' selected';
		return;
	}
	if (pageName() == 'Language.htm')
		DriveLinQ.setLanguage(String(what));
	else
		DriveLinQ.getManifestItem(String(what));
}

/** A row of a request list: its id becomes the request's data. */
function SetText(id) {
	var data = document.getElementById('data');
	if (data)
		data.value = id;
	var rows = document.querySelectorAll('li.arrow');
	for (var i = 0; i < rows.length; i++)
		rows[i].className = (rows[i].id == id) ? 'arrow selected' : 'arrow';
}

/** A zone of the city grid: the zone request (book, cbook...) is asked for and marked. */
function Request(zone) {
	clearSelection();
	var li = document.getElementById('z' + zone);
	if (li)
		li.className += ' selected';
	DriveLinQ.selectZone(String(zone), 'Please Confirm?');
}

/** Unmarks the zone chosen on the city page (web calls it once the request went out). */
function clearSelection() {
	var marked = document.querySelectorAll('.selected');
	for (var i = 0; i < marked.length; i++)
		marked[i].className = marked[i].className.replace(/\s*selected/, '');
}

/** A zone or a job of a bid list. */
function sendBid(number) {
	DriveLinQ.sendRequest('bid', String(number), '');
}

/** A zone of the city status: booking into it, confirmed first. */
function sendBook(zone) {
	DriveLinQ.sendRequest('book', String(zone), 'Please Confirm?');
}

/** A WiFi network or Bluetooth device of a list. */
function Connect(address) {
	DriveLinQ.connectTo(String(address));
}

/** A voice message of a list is chosen; the list shows it chosen. */
function selectItem(item, id) {
	DriveLinQ.selectItem(String(item), String(id));
	if (typeof Refresh == 'function')
		Refresh();
}

/** The GPS icon of the status bar: the map with the vehicle. */
function CenterOn(what) {
	getItem('navigation', what);
}

/** A stop of a job: its details open or close. */
function zoom(el) {
	var row = el.parentNode ? el.parentNode : el;
	if (row.className.indexOf('zoomed') >= 0)
		row.className = row.className.replace(/\s*zoomed/, '');
	else
		row.className += ' zoomed';
}

/** "More details" link of a job: the page it names in a frame under the job. */
function showFrame(url) {
	var box = document.getElementById('frame');
	if (!box) {
		box = document.createElement('div');
		box.id = 'frame';
		document.body.appendChild(box);
	}
	box.innerHTML = '<iframe width="100%" height="300" frameborder="0"></iframe>';
	box.firstChild.src = url;
}

/** Tariff chooser of the meter. */
function switchRate(id) {
	var sel = document.getElementById(id);
	if (sel && !DriveLinQ.meterRateSet(String(sel.value)))
		DriveLinQ.showToast('Rate ' + sel.value + ' refused');
}

/** Brightness slider of the menu. */
function setBrightness(value) {
	DriveLinQ.setBrightness(String(value));
}

/* ---------- forms (Form.htm) ---------- */

/** A money field got the focus: its amount is selected, so typing replaces it. */
function SetToCheck() {
	var f = document.activeElement;
	if (f && f.select)
		f.select();
}

/** The clear key of a field. */
function ClearField(i) {
	var f = document.getElementById('fld' + i);
	if (f && !f.disabled) {
		f.value = '';
		f.focus();
	}
}

function xmlValue(s) {
	return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

/**
 * Sends the form: every field fldN as <Field id="N" type="typeN" value="..."/> after the form's
 * header. A required field (its valN cell came filled) must not be empty; amounts (type 3) go
 * with two decimals, e.g. "12" as "12.00". Returns false so the page stays.
 */
function Done() {
	var xml = '';
	var missing = false;
	for (var i = 0; ; i++) {
		var f = document.getElementById('fld' + i);
		if (!f)
			break;
		var typeDiv = document.getElementById('type' + i);
		var type = typeDiv ? typeDiv.innerHTML.replace(/\D/g, '') : '0';
		var value = (f.type == 'checkbox') ? (f.checked ? 'on' : '') : String(f.value).replace(/^\s+|\s+$/g, '');
		var val = document.getElementById('val' + i);
		if (val && val.getAttribute('data-required') === null)
			val.setAttribute('data-required', val.innerHTML.length > 0 ? '1' : '0');
		var required = val && val.getAttribute('data-required') == '1';
		var wrong = required && value.length == 0 && f.type != 'hidden' && !f.disabled;
		if (type == '3' && value.length > 0) {
			var amount = parseFloat(value);
			if (isNaN(amount))
				wrong = true;
			else
				value = amount.toFixed(2);
		}
		if (val)
			val.innerHTML = wrong ? '*' : (required ? '&nbsp;' : '');
		missing = missing || wrong;
		xml += '<Field id="' + i + '" type="' + type + '" value="' + xmlValue(value) + '" />';
	}
	if (!missing)
		DriveLinQ.sendForm(DriveLinQ.getFormHeader() + xml + '</Form>');
	return false;
}

/* ---------- called by the app (web) ---------- */

/** Counters of unread mail, active jobs and bids, shown where the page has a badge. */
function setBadge(name, count) {
	var el = document.getElementById('badge_' + name);
	if (el) {
		el.innerHTML = count > 0 ? String(count) : '';
		el.style.display = count > 0 ? 'inline' : 'none';
	}
}

/** Peripherals.htm: the TaxiLinQ / WiFi list changed. */
function refreshList() {
	DriveLinQ.refreshList();
	fill('list', DriveLinQ.getList());
}
