package app.review

/**
 * Assembles the review tools for the agent: comments, status and
 * requirements proposal.
 */
object ToolFactory {

    /**
     * The three tools share one client, resolver and repository; folder is handed over as a
     * function, not a value.
     */
    fun createTools(
        client: ReviewService,
        repository: RequirementRepository,
        resolver: ReviewTargetResolver,
        project: ProjectContext,
        folder: () -> String,
    ): List<AgentTool> = listOf(
        ReviewCommentsTool(client, resolver),
        ReviewStatusTool(client, repository, resolver),
        RequirementsProposalTool(repository, resolver, project, folder),
    )
}
