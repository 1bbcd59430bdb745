// Renders a page as a PDF. Arguments from PDFGen: session id, url, output file, cookie domain,
// wait in ms, page width, page height, SSO session id, helpdesk id.
var args = require('system').args;

function addCookie(name, value) {
    phantom.addCookie({name: name, value: value, domain: args[4], path: '/'});
}
addCookie('JSESSIONID', args[1]);
addCookie('JSESSIONIDSSO', args[8]);
addCookie('helpdeskId', args[9]);

var page = require('webpage').create();
page.paperSize = {width: args[6], height: args[7]};
page.open(args[2], function (status) {
    if (status !== 'success') {
        phantom.exit(1);
        return;
    }
    setTimeout(function () {
        page.render(args[3]);
        phantom.exit(0);
    }, parseInt(args[5], 10) || 0);
});
