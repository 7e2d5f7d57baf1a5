/*
 * Three kinds a toast can show: success, error or info.
 */
package meldaza.featdigital.io

enum class ToastType { SUCCESS, ERROR, INFO }
