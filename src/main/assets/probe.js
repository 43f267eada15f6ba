// Probe run in the task's page after each load. It reports the page, the first video or audio
// element's position every second, and a good result once a control turns aria-pressed="true".
(function () {
  var bridge = window.DraverioProbe;
  if (!bridge || window.__draverioProbeOn) return;
  window.__draverioProbeOn = true;
  var job = window.__draverioJob;
  bridge.page(document.title || '', location.href);
  setInterval(function () {
    var media = document.querySelector('video, audio');
    if (media) bridge.progress(location.href, media.currentTime || 0, !media.paused);
  }, 1000);
  if (!job) return;
  var reported = false;
  new MutationObserver(function (changes) {
    for (var i = 0; i < changes.length && !reported; i++) {
      if (changes[i].target.getAttribute('aria-pressed') === 'true') {
        reported = true;
        bridge.result(true, JSON.stringify({ url: location.href, network: job.network, action: job.action }));
      }
    }
  }).observe(document.documentElement, { attributes: true, subtree: true, attributeFilter: ['aria-pressed'] });
})();
