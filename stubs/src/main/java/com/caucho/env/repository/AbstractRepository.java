// Stand-in for the host server's repository base: the tags users read from the local repository,
// and the tag changes a repository carries out.
package com.caucho.env.repository;

import java.util.Map;

public abstract class AbstractRepository
{
  private final RepositorySpi _localRepository;

  protected AbstractRepository(RepositorySpi localRepository)
  {
    _localRepository = localRepository;
  }

  public Map<String,RepositoryTagEntry> getTagMap()
  {
    return _localRepository.getTagMap();
  }

  public abstract boolean putTag(String tag, String contentHash,
                                 Map<String,String> commitMetaData);

  public abstract boolean removeTag(String tag, Map<String,String> commitMetaData);
}
