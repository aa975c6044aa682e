// Media control for pages shown by BookPageView (MarsView). BookPageView puts
// "var _PUBLUS_READER = {}; _PUBLUS_READER.externalPlayerMedia = [...];" in front of this script.
// Messages to the app are JSON strings read by BookPageView.JavaScriptMessageListenerImpl:
//   {type: "internal-play"}                      a medium started in the page itself
//   {type: "play", playId, src}                 a medium handed to the external player
//   {type: "setCurrentTime", playId, time}
(function (reader) {
    var media = [];

    function send(message) {
        window.parent.postMessage(JSON.stringify(message), "*");
    }

    function isExternal(element) {
        return reader.externalPlayerMedia.indexOf(element.tagName.toLowerCase()) >= 0;
    }

    function playIdOf(element) {
        var index = media.indexOf(element);
        if (index < 0) {
            media.push(element);
            index = media.length - 1;
        }
        return String(index);
    }

    function sourceOf(element) {
        if (element.currentSrc) {
            return element.currentSrc;
        }
        var source = element.querySelector("source");
        return source ? source.src : element.src;
    }

    document.addEventListener("play", function (event) {
        var element = event.target;
        if (isExternal(element)) {
            element.pause();
            send({type: "play", playId: playIdOf(element), src: sourceOf(element)});
        } else {
            send({type: "internal-play"});
        }
    }, true);

    document.addEventListener("seeked", function (event) {
        var element = event.target;
        if (isExternal(element)) {
            send({type: "setCurrentTime", playId: playIdOf(element), time: element.currentTime});
        }
    }, true);

    // Pauses every medium playing in the page (sent when the reader stops).
    reader.pauseInternalMedia = function () {
        var elements = document.querySelectorAll("audio, video");
        for (var i = 0; i < elements.length; i++) {
            if (!isExternal(elements[i])) {
                elements[i].pause();
            }
        }
    };

    // The external player finished the medium with this play id.
    reader.completedMediaPlay = function (playId) {
        var element = media[playId];
        if (element) {
            element.dispatchEvent(new Event("ended"));
        }
    };
})(_PUBLUS_READER);
