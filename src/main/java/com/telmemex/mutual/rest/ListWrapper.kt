/*
 * Mutable holder for a list with total and paging counters, defaulting to page 1, size 10.
 */
package com.telmemex.mutual.rest

class ListWrapper <T>{
    var total : Int = 0
    var list : List<T> = arrayListOf()
    var currentPage : Int = 1
    var currentPageSize : Int = 10
}
