// Plain stand-in for the PDF renderer's document reader, shared by preload.html and index.html: reads the PDF that
// Android.getPdfPath() names, without drawing it and without decompressing anything: its pages (count and size, in
// PDF points) and the AcroForm fields on them, as far as they sit in plain (uncompressed) objects, in the form the
// viewer's PdfField reads (page from 1, frame from the page's top left). An encrypted document is only flagged; one
// whose page objects all sit in compressed object streams reads as having no pages.
var PdfReader = (function () {
    var DELIMITERS = ' \t\r\n\f\0()<>[]{}/%';

    function Parser(text, at) {
        this.s = text;
        this.i = at;
    }

    Parser.prototype.skip = function () {
        var s = this.s;
        while (this.i < s.length) {
            if (s[this.i] === '%') {
                while (this.i < s.length && s[this.i] !== '\n' && s[this.i] !== '\r') this.i++;
            } else if (' \t\r\n\f\0'.indexOf(s[this.i]) >= 0) {
                this.i++;
            } else {
                break;
            }
        }
    };

    Parser.prototype.word = function () {
        var start = this.i;
        while (this.i < this.s.length && DELIMITERS.indexOf(this.s[this.i]) < 0) this.i++;
        return this.s.substring(start, this.i);
    };

    // one object: dictionary, array, {name}, string, number, {ref}, boolean or null
    Parser.prototype.value = function () {
        this.skip();
        var s = this.s, c = s[this.i];
        if (c === '<' && s[this.i + 1] === '<') {
            this.i += 2;
            var dict = {};
            for (this.skip(); this.i < s.length && s[this.i] !== '>'; this.skip()) {
                var key = this.value();
                if (!key || key.name === undefined) break;
                dict[key.name] = this.value();
            }
            this.i += 2;
            return dict;
        }
        if (c === '[') {
            this.i++;
            var array = [];
            for (this.skip(); this.i < s.length && s[this.i] !== ']'; this.skip()) array.push(this.value());
            this.i++;
            return array;
        }
        if (c === '/') {
            this.i++;
            return {name: this.word().replace(/#([0-9a-fA-F]{2})/g, function (m, hex) {
                return String.fromCharCode(parseInt(hex, 16));
            })};
        }
        if (c === '(') return this.literal();
        if (c === '<') {
            var end = s.indexOf('>', this.i), hex = s.substring(this.i + 1, end).replace(/\s/g, ''), text = '';
            for (var h = 0; h < hex.length; h += 2) {
                text += String.fromCharCode(parseInt((hex.substr(h, 2) + '0').substr(0, 2), 16));
            }
            this.i = end + 1;
            return decodeText(text);
        }
        var ref = /^(\d+)\s+(\d+)\s+R(?![^\s\/\[\]<>()%])/.exec(s.substr(this.i, 32));
        if (ref) {
            this.i += ref[0].length;
            return {ref: ref[1]};
        }
        var word = this.word();
        if (!word) {
            this.i++;
            return null;
        }
        return word === 'true' ? true : word === 'false' ? false : word === 'null' ? null : parseFloat(word);
    };

    Parser.prototype.literal = function () {
        var s = this.s, text = '', depth = 0, escapes = {n: '\n', r: '\r', t: '\t', b: '\b', f: '\f'};
        for (this.i++; this.i < s.length; this.i++) {
            var c = s[this.i];
            if (c === '\\') {
                var next = s[++this.i], octal = /^[0-7]{1,3}/.exec(s.substr(this.i, 3));
                if (octal) {
                    text += String.fromCharCode(parseInt(octal[0], 8));
                    this.i += octal[0].length - 1;
                } else if (next === '\r' || next === '\n') {
                    if (next === '\r' && s[this.i + 1] === '\n') this.i++;
                } else {
                    text += escapes[next] || next;
                }
            } else if (c === '(') {
                depth++;
                text += c;
            } else if (c === ')') {
                if (depth-- === 0) break;
                text += c;
            } else {
                text += c;
            }
        }
        this.i++;
        return decodeText(text);
    };

    // text strings are PDFDocEncoding (read as Latin-1 here) or UTF-16BE after a byte order mark
    function decodeText(bytes) {
        if (bytes.charCodeAt(0) !== 0xFE || bytes.charCodeAt(1) !== 0xFF) return bytes;
        var text = '';
        for (var i = 2; i + 1 < bytes.length; i += 2) {
            text += String.fromCharCode(bytes.charCodeAt(i) << 8 | bytes.charCodeAt(i + 1));
        }
        return text;
    }

    function read(text) {
        if (text.indexOf('%PDF') !== 0) throw new Error('Not a PDF document');
        var offsets = {}, cache = {}, match, objects = /(\d+)\s+\d+\s+obj\b/g;
        while ((match = objects.exec(text)) !== null) offsets[match[1]] = objects.lastIndex;

        function resolve(value) {
            if (!value || value.ref === undefined) return value;
            if (!(value.ref in cache)) {
                cache[value.ref] = null;
                if (value.ref in offsets) cache[value.ref] = new Parser(text, offsets[value.ref]).value();
            }
            return cache[value.ref];
        }

        function name(value) {
            value = resolve(value);
            return value && value.name;
        }

        var trailerAt = text.lastIndexOf('trailer');
        var trailer = trailerAt >= 0 ? new Parser(text, trailerAt + 7).value() : null;
        if (!trailer || !trailer.Root) {
            // a cross-reference stream's dictionary holds the trailer's entries
            for (var number in offsets) {
                var candidate = resolve({ref: number});
                if (candidate && name(candidate.Type) === 'XRef') trailer = candidate;
            }
        }
        var root = trailer && resolve(trailer.Root), pages = [], fields = [], seen = [];

        function collectPages(node, box) {
            node = resolve(node);
            if (!node || seen.indexOf(node) >= 0) return;
            seen.push(node);
            box = resolve(node.MediaBox) || box;
            if (name(node.Type) === 'Page') {
                pages.push({dict: node, box: box || [0, 0, 612, 792]});
            } else {
                (resolve(node.Kids) || []).forEach(function (kid) { collectPages(kid, box); });
            }
        }
        collectPages(root && root.Pages);

        // a field's entry, inherited from its parents (a widget's terminal field and the fields above it)
        function inherited(widget, key) {
            for (var node = widget, depth = 0; node && depth < 32; node = resolve(node.Parent), depth++) {
                if (node[key] !== undefined) return resolve(node[key]);
            }
            return undefined;
        }

        function fullName(widget) {
            var parts = [];
            for (var node = widget, depth = 0; node && depth < 32; node = resolve(node.Parent), depth++) {
                if (typeof resolve(node.T) === 'string') parts.unshift(resolve(node.T));
            }
            return parts.join('.');
        }

        pages.forEach(function (page, index) {
            var box = page.box.map(resolve);
            page.width = Math.round(box[2] - box[0]);
            page.height = Math.round(box[3] - box[1]);
            (resolve(page.dict.Annots) || []).forEach(function (annotation) {
                var widget = resolve(annotation);
                if (!widget || name(widget.Subtype) !== 'Widget') return;
                var field = toField(widget, index + 1, box);
                if (field) {
                    field.fieldId = fields.length + 1;
                    fields.push(field);
                }
            });
        });

        function toField(widget, page, box) {
            var rect = (resolve(widget.Rect) || [0, 0, 0, 0]).map(resolve), flags = inherited(widget, 'Ff') || 0;
            var type = name(inherited(widget, 'FT')), value = inherited(widget, 'V');
            var field = {
                page: page, name: fullName(widget),
                left: Math.round(Math.min(rect[0], rect[2]) - box[0]),
                top: Math.round(box[3] - Math.max(rect[1], rect[3])),
                width: Math.round(Math.abs(rect[2] - rect[0])), height: Math.round(Math.abs(rect[3] - rect[1])),
                isUserField: false, isInEditMode: false, canEdit: false, isChanged: false
            };
            if (type === 'Tx') {
                field.type = 'text';
                field.value = typeof value === 'string' ? value : '';
                field.isMultiline = (flags & 4096) !== 0;
                var maxLength = inherited(widget, 'MaxLen');
                if (maxLength) field.maxLength = maxLength;
            } else if (type === 'Btn') {
                if (flags & 65536) return null; // a push button holds no value
                field.type = flags & 32768 ? 'radio' : 'checkbox';
                var appearances = resolve((resolve(widget.AP) || {}).N) || {};
                field.enableValue = Object.keys(appearances).filter(function (key) {
                    return key !== 'Off';
                })[0] || 'Yes';
                field.disableValue = 'Off';
                field.value = (value && value.name === field.enableValue) || name(widget.AS) === field.enableValue
                    ? field.enableValue : field.disableValue;
            } else if (type === 'Ch') {
                field.type = 'dropdown';
                field.value = typeof value === 'string' ? value : '';
                field.options = (inherited(widget, 'Opt') || []).map(function (option) {
                    option = resolve(option);
                    return Array.isArray(option)
                        ? {value: resolve(option[0]), title: resolve(option[1])} : {value: option, title: option};
                });
            } else if (type === 'Sig') {
                field.type = 'image';
                field.subtype = 'signature';
                field.value = '';
            } else {
                return null;
            }
            field.defaultValue = field.value;
            return field;
        }

        return {
            encrypted: !!(trailer && trailer.Encrypt),
            pages: pages.map(function (page) { return {width: page.width, height: page.height}; }),
            fields: fields
        };
    }

    // reads the document at the path (a file: URL), then hands it to done, or the reason to failed
    function load(path, done, failed) {
        var request = new XMLHttpRequest();
        request.open('GET', path, true);
        request.responseType = 'arraybuffer';
        request.onload = function () {
            var bytes = new Uint8Array(request.response || new ArrayBuffer(0)), text = '';
            for (var i = 0; i < bytes.length; i += 8192) {
                text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
            }
            var pdf;
            try {
                pdf = read(text);
            } catch (e) {
                failed(e.message);
                return;
            }
            done(pdf);
        };
        request.onerror = function () {
            failed('Cannot read ' + path);
        };
        request.send();
    }

    return {load: load};
})();
