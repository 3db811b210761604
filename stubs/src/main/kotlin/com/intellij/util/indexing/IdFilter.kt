// Stand-in for the IDE platform's index id filter.
package com.intellij.util.indexing

abstract class IdFilter
