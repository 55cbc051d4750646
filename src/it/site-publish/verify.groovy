def git = { String... args ->
    def p = (['git', '--git-dir', new File(basedir, 'remote.git').path] + args.toList()).execute()
    def out = p.text
    assert p.waitFor() == 0
    out
}
assert git('ls-tree', '-r', '--name-only', 'docs').readLines().sort() ==
        ['3.4.x/css/site.css', '3.4.x/index.html', 'README.md', 'index.html']
assert git('show', 'docs:3.4.x/css/site.css') == 'body {}\n'
assert git('show', 'docs:index.html').contains('<meta http-equiv="refresh" content="0; URL=3.4.x">')
assert git('log', '-1', '--format=%s', 'docs') == 'Docs for version 3.4.5\n'
