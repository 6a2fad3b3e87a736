// mobile.html's script over cordova.js, with stand-ins for the two Java interfaces that the app adds.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

function loadPage(answer) {
    const page = { calls: [], listeners: {} };
    const window = vm.createContext({
        splashscreen: { hide: () => page.calls.push('hide') },
        cordovaBridge: {
            exec: (service, action, id, args) => {
                page.calls.push([service, action, id, JSON.parse(args)]);
                return JSON.stringify(answer);
            }
        },
        addEventListener: (type, listener) => { page.listeners[type] = listener; },
        location: {}
    });
    window.window = window;
    vm.runInContext(fs.readFileSync('stubs/assets/www/cordova.js', 'utf8'), window);
    const html = fs.readFileSync('src/main/assets/www/mobile.html', 'utf8');
    for (const [, script] of html.matchAll(/<script>([\s\S]*?)<\/script>/g))
        vm.runInContext(script, window);
    page.window = window;
    return page;
}

test('the loaded page hides the splash, and Back asks to finish', () => {
    const page = loadPage({ status: 1 });
    page.listeners.load();
    assert.deepStrictEqual(page.calls, ['hide']);
    page.window.plugins.backButton.onBackPressed();
    assert.deepStrictEqual(page.calls[1], ['BackButton', 'finishActivity', 'BackButton0', []]);
});

test('the single page calls its button handlers and its onClose once', () => {
    const page = loadPage({ status: 1, keepCallback: true });
    const got = [];
    page.window.plugins.singlePage.showWebPage('tel.html', {
        buttons: [{ title: 'Done' }, { title: 'Print', handler: (i) => got.push('button ' + i) }],
        onClose: () => got.push('closed')
    });
    assert.deepStrictEqual(page.calls[0].slice(0, 2), ['SinglePageBrowser', 'showWebPage']);
    assert.deepStrictEqual(page.calls[0][3], ['tel.html', { buttons: [{ title: 'Done' }, { title: 'Print' }] }]);
    page.window.plugins.singlePage._onButtonClicked(0);
    page.window.plugins.singlePage._onButtonClicked(1);
    page.window.plugins.singlePage._onClose();
    page.window.plugins.singlePage._onClose();
    assert.deepStrictEqual(got, ['button 1', 'closed']);
    page.window.plugins.linkHandler.openLink('tel:5551234');
    assert.strictEqual(page.window.location.href, 'tel:5551234');
});
