// Stand-in for the IDE platform's DumbAware marker (works while indexes are built; the stand-in builds none).
package com.intellij.openapi.project

interface DumbAware
