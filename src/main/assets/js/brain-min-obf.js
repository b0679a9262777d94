javascript:(function (data, action) {
	var fields, i, j, f, els, el;
	if (action != 'fillLogin' || !data || !data.secureContents || !data.secureContents.fields) return;
	fields = data.secureContents.fields;
	for (i = 0; i < fields.length; i++) {
		f = fields[i];
		if (!f.name || f.value == null) continue;
		els = Array.prototype.slice.call(document.getElementsByName(f.name));
		el = document.getElementById(f.name);
		if (el && els.indexOf(el) < 0) els.push(el);
		for (j = 0; j < els.length; j++) {
			el = els[j];
			if (el.tagName == 'INPUT' && !/^(button|submit|image|reset|hidden|checkbox|radio|file)$/i.test(el.type)) el.value = f.value;
		}
	}
})($OBJECT_JSON, $ACTION);
