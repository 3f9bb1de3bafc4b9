package ru.fentatix.motopunkt

/** Что открыть в полноэкранном просмотрщике. */
sealed class ViewerReq {
    data class Img(val url: String) : ViewerReq()
    data class Vid(val url: String) : ViewerReq()
}
