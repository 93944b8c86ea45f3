/* Web page autoscroll (WebpageView.onPageFinished prepends the settings object __nvAutoScroll:
   element, downSpeed/upSpeed in pixels per second, downDelay/upDelay in seconds).
   The page waits downDelay at the top, scrolls down to the end, waits upDelay, scrolls back up, and again. */
(function (conf) {
  if (window.__nvAutoScrollTimer) { clearInterval(window.__nvAutoScrollTimer); }
  var el = document.querySelector(conf.element) || document.body;
  var root = (el === document.body) ? (document.scrollingElement || document.documentElement) : el;
  var tick = 50, down = true, wait = conf.downDelay * 1000, pos = root.scrollTop;
  window.__nvAutoScrollTimer = setInterval(function () {
    if (wait > 0) { wait -= tick; pos = root.scrollTop; return; }
    var max = root.scrollHeight - root.clientHeight;
    if (max <= 0) { return; }
    pos += (down ? conf.downSpeed : -conf.upSpeed) * tick / 1000;
    if (down && pos >= max) { pos = max; down = false; wait = conf.upDelay * 1000; }
    else if (!down && pos <= 0) { pos = 0; down = true; wait = conf.downDelay * 1000; }
    root.scrollTop = pos;
  }, tick);
})(__nvAutoScroll);
