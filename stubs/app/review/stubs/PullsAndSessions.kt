// Stand-in for GitHub's pull requests and the AI sessions' transcripts, which this back end does
// not reach: it reads them from JSON files ({title, text, branch}) under the data folder:
// pulls/<number>.json and sessions/*.json.
package app.review.stubs

import app.review.RequirementSource
import com.altatix.bugreview.requirement.SourceText
import com.altatix.client.Json
import com.altatix.client.response.RequirementSessionResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

class PullsAndSessions(private val data: Path) : RequirementSource {
    private class Entry(val title: String = "", val text: String = "", val branch: String? = null)

    private fun read(file: Path): Entry? =
        if (file.isRegularFile()) Json.mapper.readValue(Files.readString(file), Entry::class.java) else null

    override suspend fun readSource(index: Int): SourceText? =
        read(data.resolve("pulls/$index.json"))?.let { SourceText(it.title, it.text) }

    override suspend fun readSourceByPath(path: String): SourceText? =
        Path.of(path).takeIf { it.startsWith(data.resolve("sessions")) }?.let(::read)?.let { SourceText(it.title, it.text) }

    override suspend fun listSessions(): List<RequirementSessionResponse> {
        val folder = data.resolve("sessions")
        if (!Files.isDirectory(folder)) return emptyList()
        return folder.listDirectoryEntries("*.json").mapNotNull { file ->
            read(file)?.let { RequirementSessionResponse(file.toString(), it.title, it.branch, file.getLastModifiedTime().toMillis()) }
        }
    }
}
