/* A plain MRAID bridge for end cards: the SDK drives it through window.mraidBridge(command)
   (fireMraidReadyEvent, fireMraidStateChangeEvent?newAdState=..., fireMraidViewabilityChangeEvent?isVisibleState=...);
   mraid.open navigates, which the SDK takes over as a click. */
(function () {
  var state = 'loading', viewable = false, listeners = {};
  function fire(event, args) { (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args); }); }
  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    addEventListener: function (event, l) { (listeners[event] = listeners[event] || []).push(l); },
    removeEventListener: function (event, l) { listeners[event] = (listeners[event] || []).filter(function (x) { return x !== l; }); },
    open: function (url) { window.location.href = url; },
    close: function () {}
  };
  window.mraidBridge = function (command) {
    var name = command.split('?')[0], value = (command.split('=')[1] || '');
    if (name === 'fireMraidReadyEvent') fire('ready', []);
    else if (name === 'fireMraidStateChangeEvent') { state = value.toLowerCase(); fire('stateChange', [state]); }
    else if (name === 'fireMraidViewabilityChangeEvent') { viewable = value === 'true'; fire('viewableChange', [viewable]); }
  };
})();
