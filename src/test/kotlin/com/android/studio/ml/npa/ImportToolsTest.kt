/*
 * Tests two import tools by running each through the sub-agent that offers it. callIn builds the
 * import agent for a source profile with an Android target, takes the named sub-agent, runs one
 * query naming the tool and its arguments, and returns the first tool call. The test writes a
 * target app with a version catalog, a Flutter pubspec and a React Native tree with a locale file
 * and two assets. It then checks the mapper's JSON and the resource files the migrator writes
 * under res.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.entry.SourceProfile
import com.android.studio.ml.npa.entry.TargetProfile
import com.android.studio.ml.npa.import_.ImportProjectAgent
import com.android.studio.ml.npa.import_.MigrationConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInIde

/** The import agent's Flutter and React Native tools, called by its sub-agents in conversations of the plug-in. */
class ImportToolsTest {
  @TempDir lateinit var dir: Path

  private suspend fun callIn(project: Project, source: SourceProfile, agent: String, query: String): ToolCallStep {
    // single() requires exactly one sub-agent whose tool name equals `agent`.
    val config = ImportProjectAgent.createAgentConfig(MigrationConfiguration(source, TargetProfile.ANDROID)).subAgents.single { it.toolInfo!!.name == agent }
    val conversation = ConversationManager.getInstance(project).createConversation(config)
    conversation.configureWith(ModelId.getId(ModelApiProvider.getAvailableModels().first().config), RunConfig(), GenerationConfig.defaultForAgent())
    conversation.submitUserQuery(query, emptyList(), emptyList())
    // The status may lag behind the steps: the turn has ended once the reply after the tool call is done.
    val state =
      withTimeout(20_000) {
        conversation.state.first { s ->
          val last = s.trajectory.steps.lastOrNull()
          s.metadata.status == ConversationStatus.READY && s.trajectory.steps.any { it is ToolCallStep } && last is ModelResponseStep && last.status == StepStatus.DONE
        }
      }
    // Takes the first tool call even if the model made several.
    return state.trajectory.steps.filterIsInstance<ToolCallStep>().first()
  }

  @Test
  fun `the mapper maps a pubspec's packages and the migrator writes strings and drawables`() = runBlocking {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    val target = dir.resolve("app").createDirectories()
    // The catalog pins retrofit at 2.9.0; the mapper must report that version.
    Files.writeString(target.resolve("gradle/libs.versions.toml").also { it.parent.createDirectories() },
      "[versions]\nretrofit = \"2.9.0\"\n[libraries]\nretrofit = { group = \"com.squareup.retrofit2\", name = \"retrofit\", version.ref = \"retrofit\" }\n")
    val flutter = dir.resolve("flutter").createDirectories()
    Files.writeString(flutter.resolve("pubspec.yaml"),
      "name: shop\ndependencies:\n  flutter:\n    sdk: flutter\n  http: ^1.2.0\n  provider: ^6.0.0\n  fancy_widget: ^0.1.0\n  path: ^1.8.0\n")
    val rn = dir.resolve("rn").createDirectories()
    // The nested key home.title becomes the string name home_title, and "&" is escaped as "&amp;"
    // in the XML.
    Files.writeString(rn.resolve("src/locales/fr.json").also { it.parent.createDirectories() }, """{"home": {"title": "Accueil"}, "buy": "Acheter & payer"}""")
    // "Logo-Big.png" becomes "logo_big.png": lowercase, with the hyphen turned into an underscore.
    Files.write(rn.resolve("src/assets/Logo-Big.png").also { it.parent.createDirectories() }, byteArrayOf(1, 2, 3))
    // The SVG becomes the vector drawable cart.xml, with its path data copied into
    // android:pathData.
    Files.writeString(rn.resolve("src/assets/cart.svg"), """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 24 24"><path d="M0 0h24v24H0z"/></svg>""")
    val (project, _) = StandInIde.openProject(target)

    val mapped = callIn(project, SourceProfile.FLUTTER, "source_analysis_agent",
      "Call map_flutter_dependencies with sourcePubspecYamlPath=${flutter.resolve("pubspec.yaml")} targetProjectPath=$target")
    val json = Json.parseToJsonElement(mapped.response.message!!).jsonObject
    assertEquals(listOf("http", "provider", "fancy_widget", "path"), json["detectedFlutterDependencies"]!!.jsonArray.map { it.jsonPrimitive.content })
    val deps = json["recommendedAndroidDependencies"]!!.jsonArray.map { it.jsonObject }
    // Exactly these three artifacts, in this order; fancy_widget gets a note among the
    // architectural suggestions instead.
    assertEquals(listOf("retrofit", "okhttp", "lifecycle-viewmodel-compose"), deps.map { it["artifact"]!!.jsonPrimitive.content })
    assertEquals("2.9.0", deps[0]["version"]!!.jsonPrimitive.content) // the target's catalog wins over the mapping's minimum
    assertTrue(json["architecturalSuggestions"].toString().contains("'fancy_widget' has no explicit mapping"))

    val res = target.resolve("app/src/main/res")
    // The res folder need not exist beforehand; fr.json is written to values-fr/strings.xml.
    val migrated = callIn(project, SourceProfile.REACT_NATIVE, "coder_agent", "Call migrate_react_native_assets with sourcePath=$rn targetResPath=$res")
    assertTrue(migrated.response.message!!.contains("Migrated localized strings: fr.json"), migrated.response.message)
    assertEquals(
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n    <string name=\"home_title\">Accueil</string>\n    <string name=\"buy\">Acheter &amp; payer</string>\n</resources>",
      res.resolve("values-fr/strings.xml").readText(),
    )
    assertTrue(Files.exists(res.resolve("drawable/logo_big.png")))
    assertTrue(res.resolve("drawable/cart.xml").readText().contains("android:pathData=\"M0 0h24v24H0z\""))
    project.dispose()
  }
}
